/*
 * Resumes a continuation with a failure result. If that resume throws IllegalStateException, the
 * exception is caught and dropped, so it never reaches the caller.
 */
package io.nekohasekai.sfa.ktx;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class ContinuationsKt {
  public static final <T> void tryResumeWithException(Continuation continuation, Throwable exception) {
    try {
      continuation.resumeWith(ResultKt.createFailure(exception));
    } catch (IllegalStateException ignored) {
    }
  }
}
