/*
 * Pins ConnectionCatalog against hand-built JSON: catalog parsing and round-tripping, the region
 * allowlist, the fallback list built from a config's selector members, member tag resolution, the
 * protocol label reached through groups, and default and reconciled selections. The config, group
 * and leaf helpers emit only the outbound fields these paths read. Expected rows come from the
 * shared row helper, so its defaults (entry "direct", region equal to id, status "unknown") are
 * part of each expected value.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.obromex.ConnectionCatalog.WakeReseedAction.*
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Test

class ConnectionCatalogTest {
    private val cc = ConnectionCatalog
    private val nl = "🇳🇱"
    private val de = "🇩🇪"

    /**
     * Outbound objects are spliced in as already-serialized JSON, so callers pass the strings that
     * group or leaf return.
     */
    private fun config(vararg outbounds: String) = """{"outbounds":[${outbounds.joinToString(",")}]}"""
    private fun group(type: String, tag: String, vararg members: String) =
        """{"type":"$type","tag":"$tag","outbounds":[${members.joinToString(",") { "\"$it\"" }}]}"""
    private fun leaf(type: String, tag: String) = """{"type":"$type","tag":"$tag"}"""

    @Test
    fun parseAndSerialize() {
        // Row "a" keeps every field except the blank keyword. The row without an id is skipped.
        // "b" is marked auto, so it gets entry and region "auto", and its unrecognised load
        // becomes "unknown". "c" shows that a missing entry, region and label come out as "auto",
        // "auto" and an empty string.
        val parsed = cc.parseCatalog(
            """[{"id":"a","label":"L","flags":"$nl","entry":"ru-1","region_id":"nl","match_keywords":["x"," "],
               "kind":"region","is_default":true,"status":"online","is_ephemeral":true,"load":"high"},
               {"label":"no id"},{"id":"b","kind":"auto","load":"heavy"},{"id":"c","load":null}]""",
        )
        assertEquals(
            listOf(
                row("a", "ru-1", "nl", listOf("x"), status = "online", ephemeral = true, flags = nl, label = "L", isDefault = true).copy(load = "high"),
                row("b", "auto", "auto", isAuto = true, label = "").copy(load = "unknown"),
                row("c", "auto", "auto", label = ""),
            ),
            parsed,
        )
        assertEquals(parsed, cc.parseCatalog(cc.serializeCatalog(parsed)))
        // A non-object element fails the whole parse instead of being skipped like the id-less
        // row.
        assertThrows(JSONException::class.java) { cc.parseCatalog("""[{"id":"a"},1]""") }
    }

    @Test
    fun fallbackFromConfigKeepsAllowlistedFlaggedMembers() {
        val catalog = listOf(
            row("auto", "auto", isAuto = true, label = "Авто"),
            row("ru1-nl", "ru-1", "nl", listOf("de", "Poland"), label = "🇷🇺 Россия → $nl Нидерланды"),
            row("fi", label = "Финляндия", ephemeral = true),
            row("se", label = "Швеция"),
        )
        // Only the ru1-nl and se rows contribute, and the auto and ephemeral rows add nothing.
        // Label words are lowercased, and of ru1-nl's keywords only "Poland" appears, with no
        // entries for the flags or the arrow.
        val allowlist = cc.regionAllowlist(catalog)
        assertEquals(setOf("россия", "нидерланды", "poland", "швеция"), allowlist)
        assertEquals(allowlist, cc.deserializeAllowlist(cc.serializeAllowlist(allowlist)))
        // Malformed allowlist JSON yields an empty set rather than an exception.
        assertEquals(emptySet<String>(), cc.deserializeAllowlist("{oops"))

        val pl = "🇵🇱"
        // Kept: allowlisted name before the first space, "(N)" dropped; not the urltest tag, unflagged or flag-only names.
        val members = arrayOf("🇷🇺${nl}Нидерланды RU-1", "${de}Германия", "Швеция", "$nl Нидерланды", "${pl}Poland(2)", "🇸🇪Швеция")
        val text = config(group("selector", "proxy", *members), group("urltest", "🇸🇪Швеция", "x"))
        // Each kept member becomes a row. Its id and only keyword are the lowercased text before
        // the first space, and its label is that text without the leading flags. Its flags are the
        // last flag, its entry is the one passed in, and its exact tag is the untouched member.
        // DEFAULT_AUTO comes first.
        assertEquals(
            listOf(
                cc.DEFAULT_AUTO,
                row("🇷🇺${nl}нидерланды", "ru-1", keywords = listOf("🇷🇺${nl}нидерланды"), flags = nl, label = "Нидерланды", tag = members[0]),
                row("${pl}poland(2)", "ru-1", keywords = listOf("${pl}poland(2)"), flags = pl, label = "Poland(2)", tag = members[4]),
            ),
            cc.fallbackFromConfig(text, "ru-1", allowlist),
        )
        // With an empty allowlist, or with a config that is not JSON, only DEFAULT_AUTO is
        // returned.
        assertEquals(listOf(cc.DEFAULT_AUTO), cc.fallbackFromConfig(text, "ru-1", emptySet()))
        assertEquals(listOf(cc.DEFAULT_AUTO), cc.fallbackFromConfig("not json", "ru-1", allowlist))
    }

    @Test
    fun memberTagResolution() {
        val hy2 = "${nl}Нидерланды Hysteria2"
        val text = config(group("selector", "proxy", "auto", "${de}Германия", "🇷🇺${nl}Нидерланды RU-1", hy2))
        fun tag(c: UiConnection) = cc.resolveMemberTag(text, c)
        // An exact tag that still exists wins over the flag, which on its own would pick the
        // German member.
        assertEquals(hy2, tag(row("x", tag = hy2, flags = de)))
        assertEquals("${de}Германия", tag(row("x", tag = "gone", flags = "🇷🇺 → $de")))
        // Flag matching takes the first member in config order, so the RU-1 member wins over the
        // hy2 member, which has the same flag.
        assertEquals("🇷🇺${nl}Нидерланды RU-1", tag(row("x", flags = nl)))
        // Keyword matching ignores case. Even so, the keywords "ru" and "none" resolve to nothing,
        // although "RU" appears in the RU-1 tag.
        assertEquals(hy2, tag(row("x", keywords = listOf("HYSTERIA2"))))
        assertNull(tag(row("x", keywords = listOf("ru", "none"))))
        // An ephemeral row resolves only through an exact tag, and the auto row resolves to
        // nothing even when it has a flag.
        assertNull(tag(row("x", flags = de, ephemeral = true)))
        assertEquals(hy2, tag(row("x", flags = de, ephemeral = true, tag = hy2)))
        assertNull(tag(row("auto", isAuto = true, flags = de)))
        // Pairs are taken left to right: a third indicator is left over.
        assertEquals("🇺🇦", cc.extractLastFlag("x🇷🇺 🇺🇦🇧"))
        assertNull(cc.extractLastFlag("🇷 x"))
    }

    @Test
    fun protocolLabelFollowsFirstMembers() {
        val text = config(
            group("selector", "proxy", "auto", "x"), group("urltest", "auto", "nl", "de"),
            leaf("hysteria2", "nl"), leaf("xhttp", "x"), leaf("awg", "w"), group("selector", "empty"),
        )
        // The selector's first member "auto" leads to the urltest group, whose first member "nl"
        // is a hysteria2 leaf. A null tag gives the same label.
        assertEquals("Hysteria2", cc.protocolLabelFor(text, "proxy"))
        assertEquals("Hysteria2", cc.protocolLabelFor(text, null))
        assertEquals("XHTTP", cc.protocolLabelFor(text, "x"))
        assertEquals("AmneziaWG", cc.protocolLabelFor(text, "w"))
        // A missing tag, a group with no members, a config with only a vless leaf and a null tag,
        // and empty text all give null rather than an error.
        assertNull(cc.protocolLabelFor(text, "missing"))
        assertNull(cc.protocolLabelFor(text, "empty"))
        assertNull(cc.protocolLabelFor(config(leaf("vless", "v")), null))
        assertNull(cc.protocolLabelFor("", "proxy"))
        // Four hops reach a leaf; a fifth is cut off.
        val hops = arrayOf(group("selector", "1", "2"), group("urltest", "2", "3"), group("selector", "3", "4"), leaf("vmess", "4"))
        assertEquals("VMess", cc.protocolLabelFor(config(*hops), "1"))
        assertNull(cc.protocolLabelFor(config(group("selector", "0", "1"), *hops), "0"))
    }

    @Test
    fun defaultsAndReconciliation() {
        val auto = row("auto", "auto", isAuto = true)
        val nlRow = row("nl")
        val deRow = row("de", isDefault = true)
        // defaultOf prefers the isDefault row, then the auto row, then the first row, and throws
        // on an empty list.
        assertEquals(deRow, cc.defaultOf(listOf(nlRow, auto, deRow)))
        assertEquals(auto, cc.defaultOf(listOf(nlRow, auto)))
        assertEquals(nlRow, cc.defaultOf(listOf(nlRow)))
        assertThrows(NoSuchElementException::class.java) { cc.defaultOf(emptyList()) }
        val list = listOf(nlRow, auto)
        // A pair found in the list is kept, and otherwise the selection falls back to auto/auto.
        // In the same way, selected returns the auto row for the unmatched ru-1/nl pair.
        assertEquals("direct" to "nl", cc.reconcileSelection(list, "direct", "nl"))
        assertEquals("auto" to "auto", cc.reconcileSelection(list, "direct", "de"))
        assertEquals(nlRow, cc.selected(list, "direct", "nl"))
        assertEquals(auto, cc.selected(list, "ru-1", "nl"))

        assertFalse(cc.hasPermanentConnection(listOf(auto, row("fi", ephemeral = true))))
        assertTrue(cc.hasPermanentConnection(listOf(auto, nlRow)))
        // When the first flag is set the result is Reconnect. When it is clear, both other flags
        // set gives NoOp, and either of them clear gives Select.
        assertEquals(Reconnect, cc.wakeReseedAction(true, true, true))
        assertEquals(NoOp, cc.wakeReseedAction(false, true, true))
        assertEquals(Select, cc.wakeReseedAction(false, true, false))
        assertEquals(Select, cc.wakeReseedAction(false, false, true))
    }
}
