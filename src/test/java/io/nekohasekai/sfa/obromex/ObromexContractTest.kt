/*
 * ObromexContract takes a subscription URL and derives four things from it: its masked form, its
 * token, the full subscription URL with capability and optional entry and retry parameters, and a
 * wake URL for a region.
 */
package io.nekohasekai.sfa.obromex

import org.junit.Assert.assertEquals
import org.junit.Test

class ObromexContractTest {
    @Test
    fun sanitizeAndToken() {
        assertEquals("https://h/sub/***/sing_box?caps=a", ObromexContract.sanitize("https://h/sub/TOK/sing_box?caps=a"))
        assertEquals("https://h/x", ObromexContract.sanitize("https://h/x"))
        assertEquals("TOK", ObromexContract.subToken("https://h/sub/TOK/?a=1"))
        // The token ends at the next slash or at the query, even when the query contains slashes.
        // Without a /sub/ segment the token is empty.
        assertEquals("TOK", ObromexContract.subToken("https://h/sub/TOK?a=/b/"))
        assertEquals("", ObromexContract.subToken("https://h/TOK"))
    }

    @Test
    fun urls() {
        val caps = "sing_box?caps=awg,vlessenc,awg2"
        // Trailing slashes are trimmed, and a blank entry or retry value adds no parameter.
        assertEquals("https://h/sub/T/$caps", ObromexContract.subscriptionUrl("https://h/sub/T//", " "))
        assertEquals("https://h/sub/T/$caps&entry=ru-1&retry=2", ObromexContract.subscriptionUrl("https://h/sub/T", "ru-1", "2"))
        assertEquals("https://h/sub/T/$caps&entry=ru-1", ObromexContract.subscriptionUrl("https://h/sub/T", "ru-1", " "))
        // The region is form-encoded into the path: a space becomes +, a slash becomes %2F, and
        // Cyrillic letters become UTF-8 percent bytes.
        assertEquals("https://pairing.example/tv/regions/nl+hy2%2F%D1%8F/wake", ObromexContract.wakeUrl("nl hy2/я"))
    }
}
