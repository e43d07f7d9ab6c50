package io.nekohasekai.sfa.ktx;

import androidx.work.Worker;

import io.nekohasekai.sfa.utils.HTTPClient;
import io.nekohasekai.sfa.utils.HTTPClientKt;

import m3.a_2;

public final class DefaultValueSupplier implements a_2 {
  public final int kind;

  /**
   * The worker is not stored; this constructor always selects kind 3, whose invoke always throws.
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
      case 0:
        return PreferencesKt.getDefault();
      case 1:
        return HTTPClient.defaultValue();
      case 2:
        return HTTPClientKt.defaultValue();
      // Every kind other than 0, 1 and 2 throws here.
      default:
        throw new IllegalStateException("Expedited WorkRequests require a Worker to provide an implementation for `getForegroundInfo()`");
    }
  }
}
