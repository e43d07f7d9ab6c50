/*
 * A no-argument Kotlin function that never returns normally. Its invoke throws an
 * IllegalStateException saying expedited work needs a getForegroundInfo implementation.
 */
package io.nekohasekai.sfa.ktx;

import androidx.work.Worker;

import kotlin.jvm.functions.Function0;

public final class DefaultValueSupplier implements Function0 {
  public final int kind;

  /**
   * The worker is neither stored nor read. Only kind 3 is recorded.
   */
  public DefaultValueSupplier(Worker worker) {
    this.kind = 3;
  }

  public DefaultValueSupplier(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      // Every kind throws here.
      default:
        throw new IllegalStateException("Expedited WorkRequests require a Worker to provide an implementation for `getForegroundInfo()`");
    }
  }
}
