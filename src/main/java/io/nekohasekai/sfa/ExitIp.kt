package io.nekohasekai.sfa

import io.nekohasekai.sfa.utils.HTTPClient

/**
 * Determine the current exit IP by asking a public one-line service.
 * Returns null on error / timeout — the caller decides the fallback text.
 *
 * A public service cannot return a local IP — it always sees the IP the
 * request came from.
 */
internal suspend fun fetchExitIp(): String? = runCatching {
    // Any thrown error becomes null, and trim() strips surrounding whitespace such as a trailing
    // newline.
    HTTPClient.getStringOrNull("https://api.ipify.org?format=text", 6000L)
}
    .getOrNull()?.trim()
