/*
 * Builds the URLs this client uses: a region wake URL with the region id URL-encoded, and sing_box
 * fetch URLs built from a subscription base. Subscription URLs can also be masked for display or
 * reduced to their token.
 */
package io.nekohasekai.sfa.obromex

import java.net.URLEncoder

object ObromexContract {
    const val PAIR_API_BASE = "https://pairing.example"

    const val CAPABILITIES = "awg,vlessenc,awg2"

    fun wakeUrl(regionId: String): String {
        val encoded = URLEncoder.encode(regionId, "UTF-8")
        return "$PAIR_API_BASE/tv/regions/$encoded/wake"
    }

    fun sanitize(url: String): String =
        url.replace(Regex("/sub/[^/]+"), "/sub/***")

    // Extracts the token after "/sub/", without query string or surrounding slashes.
    fun subToken(url: String): String {
        val start = url.indexOf("/sub/")
        if (start < 0) return ""
        var token = url.substring(start + "/sub/".length)
        val queryCut = token.indexOf('?')
        if (queryCut != -1) token = token.substring(0, queryCut)
        return token.trim('/')
    }

    // Builds the sing-box fetch URL for a subscription base.
    fun subscriptionUrl(url: String, entry: String, retry: String? = null): String {
        // Trailing slashes are dropped so base/ and base give the same URL; entry and retry are
        // appended as given, and blank values are left out.
        val base = url.trimEnd('/')
        var fetchUrl = "$base/sing_box?caps=$CAPABILITIES"
        if (entry.isNotBlank()) fetchUrl += "&entry=$entry"
        val retryValue = retry?.takeIf { it.isNotBlank() }
        if (retryValue != null) fetchUrl += "&retry=$retryValue"
        return fetchUrl
    }

    // Demo subscription URL.
    const val DEMO_SUB_BASE = "https://pairing.example/sub/DEMO_SUB_TOKEN"
}
