package io.nekohasekai.sfa.ktx;

import b3.d_2;

import x2.g_2;

public final class ContinuationsKt {
  /**
   * Resuming an already resumed continuation throws IllegalStateException. Swallowing it makes a
   * second resume a no-op.
   */
  public static final <T> void tryResumeWithException(d_2 continuation, Throwable exception) {
    try {
      continuation.resumeWith(new g_2(exception));
    } catch (IllegalStateException ignored) {
    }
  }
}
