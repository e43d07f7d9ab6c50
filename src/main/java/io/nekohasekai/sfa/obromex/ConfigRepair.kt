package io.nekohasekai.sfa.obromex

import android.os.Build
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.utils.HTTPClient
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repairs a downloaded subscription profile so it runs on the installed sing-box core.
 *
 * Idempotent and additive: a config already carrying these fields is returned
 * unchanged, so re-applying never duplicates anything.
 */
object ConfigRepair {

    private const val TAG = "ConfigRepair"

    private const val NETWORK_TIMEOUT_MS = 30_000L

    suspend fun fetchRepairedConfig(url: String): String {
        // Download failures propagate to the caller instead of being turned into null.
        val text = HTTPClient.getStringOrNull(url, NETWORK_TIMEOUT_MS)
            ?: throw IOException("таймаут загрузки конфигурации подписки")

        if (text.isBlank()) {
            throw IllegalArgumentException("пустой ответ подписки")
        }
        val repaired = repair(text, Build.VERSION.SDK_INT < 28)
        Libbox.checkConfig(repaired)
        return repaired
    }

    /**
     * @param legacyRoutes also restore the full-tunnel tun routes and the
     *   private -> direct route rule.
     */
    fun repair(config: String, legacyRoutes: Boolean = false): String {
        return try {
            val root = JSONObject(config)

            val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }

            var modified = false
            // isNull is also true for an explicit JSON null, so both a missing and a null resolver
            // are replaced.
            if (route.isNull("default_domain_resolver")) {
                route.put("default_domain_resolver", JSONObject().put("server", "dns-local"))
                modified = true
            }
            if (ensureQuicReject(route))
                modified = true
            if (ensureMozillaCertStore(root))
                modified = true
            // Runs after the QUIC rule is added, so with one hijack-dns rule the order becomes
            // hijack-dns, private->direct, QUIC reject.
            if (legacyRoutes) {
                if (ensureLegacyDefaultRoute(root))
                    modified = true
                if (ensurePrivateDirect(route))
                    modified = true
            }

            // The original text is returned when nothing changed, keeping its formatting and key
            // order.
            if (modified) root.toString() else config
        } catch (e: Exception) {
            // Not valid/parseable JSON - hand it back untouched rather than risk
            // corrupting an unknown config shape.
            Log.w(TAG, "repair skipped (config not parseable): ${e.message}")
            config
        }
    }

    /**
     * Selects the `mozilla` certificate store (a CA bundle embedded in the core)
     * when the config does not set a store, so certificate chains verify
     * regardless of the device's CA store. An existing store is left as is.
     */
    private fun ensureMozillaCertStore(root: JSONObject): Boolean {
        val cert = root.optJSONObject("certificate")
            ?: JSONObject().also { root.put("certificate", it) }
        if (cert.isNull("store")) {
            cert.put("store", "mozilla")
            return true
        }
        return false
    }

    /**
     * Gives every tun inbound the full-tunnel default routes (0.0.0.0/0 and ::/0)
     * when it has no route_address, and drops any route_exclude_address.
     */
    private fun ensureLegacyDefaultRoute(root: JSONObject): Boolean {
        val inbounds = root.optJSONArray("inbounds") ?: return false
        var changed = false
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(i) ?: continue
            // optString gives "" when type is absent, so untyped inbounds are skipped.
            if (inbound.optString("type") != "tun")
                continue
            // An existing route_address, even an empty array, is left as is.
            if (inbound.isNull("route_address")) {
                inbound.put("route_address", JSONArray().put("0.0.0.0/0").put("::/0"))
                changed = true
            }
            if (!inbound.isNull("route_exclude_address")) {
                inbound.remove("route_exclude_address")
                changed = true
            }
        }
        return changed
    }

    /**
     * Adds a rule rejecting QUIC traffic, so clients fall back to TCP.
     * Idempotent: skipped if an equivalent rule is already present.
     */
    private fun ensureQuicReject(route: JSONObject): Boolean {
        val rules = route.optJSONArray("rules") ?: JSONArray().also { route.put("rules", it) }
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            // Any rule with these two values counts, even one with extra matchers.
            if (r.optString("protocol") == "quic" && r.optString("action") == "reject") return false
        }
        val rule = JSONObject().put("protocol", "quic").put("action", "reject")
        // Place it after hijack-dns (so DNS hijacking still happens), or at the end
        // when there is none.
        insertAfterHijackDns(route, rules, rule)
        return true
    }

    /**
     * Restores the explicit `private -> direct` rule.
     * A config is "already handled" only if a private->direct rule exists and
     * sits after the first hijack-dns rule (or there is no hijack-dns rule).
     */
    private fun ensurePrivateDirect(route: JSONObject): Boolean {
        var rules = route.optJSONArray("rules") ?: JSONArray().also { route.put("rules", it) }

        val hijackIndex = firstHijackDnsIndex(rules)
        var privateRuleIndex = -1
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i) ?: continue
            if (rule.optBoolean("ip_is_private") && rule.optString("outbound") == "direct") {
                privateRuleIndex = i
                break
            }
        }

        // With hijack-dns at 2 and private->direct at 0, the rule is unreachable for DNS and gets
        // moved; at 3 it is kept.
        val alreadyReachable = privateRuleIndex >= 0 && (hijackIndex < 0 || privateRuleIndex > hijackIndex)
        if (alreadyReachable)
            return false

        // Strip any badly-placed private->direct rule and re-insert in the right
        // slot.
        if (privateRuleIndex >= 0) {
            val kept = JSONArray()
            for (i in 0 until rules.length())
                if (i != privateRuleIndex) kept.put(rules.get(i))
            // The hijack-dns index is recomputed on the shortened array, so removing an entry
            // before it cannot shift the new rule out of place.
            route.put("rules", kept)
            rules = kept
        }
        val rule = JSONObject().put("ip_is_private", true).put("action", "route").put("outbound", "direct")
        insertAfterHijackDns(route, rules, rule)
        return true
    }

    /**
     * Rebuilds the array with the rule placed just after the first hijack-dns rule; for [A,
     * hijack-dns, B] the result is [A, hijack-dns, rule, B]. Entries that are not objects are
     * copied through unchanged.
     */
    private fun insertAfterHijackDns(route: JSONObject, rules: JSONArray, rule: JSONObject) {
        val hijackIndex = firstHijackDnsIndex(rules)
        val insertAt = if (hijackIndex >= 0) hijackIndex + 1 else rules.length()
        val rebuilt = JSONArray()
        for (i in 0 until rules.length()) {
            if (i == insertAt) rebuilt.put(rule)
            rebuilt.put(rules.get(i))
        }
        // The loop never reaches insertAt when it equals the length, which happens when hijack-dns
        // is last, there is none, or rules is empty, so the rule is appended here.
        if (insertAt >= rules.length()) rebuilt.put(rule)
        route.put("rules", rebuilt)
    }

    private fun firstHijackDnsIndex(rules: JSONArray): Int {
        for (i in 0 until rules.length()) {
            if (rules.optJSONObject(i)?.optString("action") == "hijack-dns") return i
        }
        return -1
    }
}
