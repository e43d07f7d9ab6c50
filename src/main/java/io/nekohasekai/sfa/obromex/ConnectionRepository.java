package io.nekohasekai.sfa.obromex;

import callbacks.CancelCallback;

import continuations.SuspendContinuation;

/**
 * Source of connection data for one region, given an access token.
 */
public interface ConnectionRepository {

	// Suspending load: the result is delivered through the continuation.
	Object load(String region, String accessToken, CancelCallback callback, SuspendContinuation continuation);
}
