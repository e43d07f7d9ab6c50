/*
 * Pins down ConfigRepair.repair on four points. It fills in missing route and certificate fields,
 * and it places the QUIC reject rule after the first hijack-dns rule or last. The legacyRoutes
 * flag rewrites excluded-route tun inbounds and the private-address rule. A config needing no
 * change comes back as the very same string.
 */
package io.nekohasekai.sfa.obromex

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigRepairTest {
    /**
     * Expected configs are normalised through org.json, so whitespace and layout in the literals
     * do not affect comparisons.
     */
    private fun json(text: String) = JSONObject(text).toString()
    private fun array(text: String) = JSONArray(text).toString()
    private val quic = """{"protocol":"quic","action":"reject"}"""
    private val hijack = """{"protocol":"dns","action":"hijack-dns"}"""
    private val private = """{"ip_is_private":true,"action":"route","outbound":"direct"}"""

    @Test
    fun addsMissingFieldsOnceAndKeepsGivenOnes() {
        val repaired = ConfigRepair.repair("{}")
        assertEquals(json("""{"route":{"default_domain_resolver":{"server":"dns-local"},"rules":[$quic]},"certificate":{"store":"mozilla"}}"""), repaired)
        // assertSame checks identity: an already repaired config is returned as the same String
        // object, not a rebuilt copy.
        assertSame(repaired, ConfigRepair.repair(repaired))
        val given = """{ "route": {"default_domain_resolver": "local", "rules": [{"port": 443, "protocol": "quic", "action": "reject"}]},
            "certificate": {"store": "system"} }"""
        // A string resolver and a QUIC rule with an extra port field both count as present, so
        // nothing changes.
        assertSame(given, ConfigRepair.repair(given))
        // A null resolver counts as missing and gets the dns-local default, while the given system
        // store is kept.
        assertEquals(json("""{"route":{"default_domain_resolver":{"server":"dns-local"},"rules":[$quic]},"certificate":{"store":"system"}}"""),
            ConfigRepair.repair("""{"route":{"default_domain_resolver":null,"rules":[$quic]},"certificate":{"store":"system"}}"""))
        // Text that does not parse is handed back as it is, also with the second argument set to
        // true.
        assertSame("not json", ConfigRepair.repair("not json", true))
    }

    @Test
    fun quicRuleGoesAfterHijackDnsOrLast() {
        fun rules(rules: String) = JSONObject(ConfigRepair.repair("""{"route":{"rules":$rules}}""")).getJSONObject("route").getJSONArray("rules").toString()
        val sniff = """{"action":"sniff"}"""
        // The QUIC rule is inserted right after the first hijack-dns rule, not the later one, and
        // the non-object entry "x" keeps its place.
        assertEquals(array("""[$sniff,$hijack,$quic,"x",$hijack]"""), rules("""[$sniff,$hijack,"x",$hijack]"""))
        // With no hijack-dns rule, the QUIC rule is appended at the end.
        assertEquals(array("""[$sniff,"x",$quic]"""), rules("""[$sniff,"x"]"""))
    }

    @Test
    fun legacyRoutesRestoreFullTunnelAndPrivateDirect() {
        val config = """{"inbounds":[{"type":"tun","route_exclude_address":["10.0.0.0/8"]},{"type":"tun","route_address":[]},{"type":"mixed"}],
            "route":{"default_domain_resolver":"local","rules":[{"ip_is_private":true,"outbound":"direct"},$hijack]},"certificate":{"store":"system"}}"""
        val repaired = ConfigRepair.repair(config, legacyRoutes = true)
        val root = JSONObject(repaired)
        assertEquals(array("""[{"type":"tun","route_address":["0.0.0.0/0","::/0"]},{"type":"tun","route_address":[]},{"type":"mixed"}]"""),
            root.getJSONArray("inbounds").toString())
        // The private rule gains an explicit route action and moves after hijack-dns, with the
        // QUIC rule last.
        assertEquals(array("[$hijack,$private,$quic]"), root.getJSONObject("route").getJSONArray("rules").toString())
        assertSame(repaired, ConfigRepair.repair(repaired, legacyRoutes = true))
        // Without legacy routes only the QUIC rule is added.
        val plain = JSONObject(ConfigRepair.repair(config))
        assertEquals(JSONObject(config).getJSONArray("inbounds").toString(), plain.getJSONArray("inbounds").toString())
        // Three rules: the two given ones plus QUIC.
        assertEquals(3, plain.getJSONObject("route").getJSONArray("rules").length())
    }
}
