/*
 * DefaultConnectionRepository.load takes connections from the fetcher first, then from the cached
 * catalog, then from the config text. MemCache keeps both JSON strings in plain fields, so tests
 * can read them and corrupt them. configReads counts calls to the config lambda, which shows when
 * the last source was reached.
 */
package io.nekohasekai.sfa.obromex

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class DefaultConnectionRepositoryTest {
    private class MemCache(var catalog: String = "", var allowlist: String = "") : ConnectionCatalogCache {
        override fun getAllowlistJson() = allowlist
        override fun getCatalogJson() = catalog
        override fun setAllowlistJson(json: String) { allowlist = json }
        override fun setCatalogJson(json: String) { catalog = json }
    }

    private val auto = row("auto", "auto", isAuto = true)
    private val de = row("de", status = "online", label = "Германия")
    private val nl = row("nl", status = "online")
    private val config = """{"outbounds":[{"type":"selector","tag":"proxy","outbounds":["🇩🇪Германия","🇳🇱Нидерланды"]}]}"""
    private var configReads = 0

    /**
     * Every call asks for entry "direct" with the given region. Passing the same
     * SelectionHysteresis carries its miss count from one call to the next.
     */
    private fun load(fetched: List<UiConnection>?, cache: MemCache, region: String, h: SelectionHysteresis = SelectionHysteresis()) =
        runBlocking { DefaultConnectionRepository({ fetched }, cache, h).load("direct", region) { configReads++; config } }

    @Test
    fun sourceOrderFetchedThenCacheThenConfig() {
        val cache = MemCache()
        val fetched = load(listOf(auto, de), cache, "de")
        // A fetched catalog with a permanent row is authoritative and keeps the present direct/de
        // selection. It is written to the cache together with its allowlist.
        assertEquals(ConnectionLoad(listOf(auto, de), "direct", "de", true), fetched)
        assertEquals(listOf(auto, de), ConnectionCatalog.parseCatalog(cache.catalog))
        assertEquals(setOf("германия"), ConnectionCatalog.deserializeAllowlist(cache.allowlist))

        // A catalog without a permanent row counts as no catalog: the cache serves, statuses reset.
        val written = cache.catalog
        val cached = load(listOf(auto, row("fi", ephemeral = true)), cache, "nl")
        // The cached rows come back with their statuses reset. nl is absent, so the selection
        // falls back to auto/auto, and the config is never read.
        assertEquals(ConnectionLoad(listOf(auto, de.copy(status = "unknown")), "auto", "auto", false), cached)
        assertEquals(written, cache.catalog)
        assertEquals(0, configReads)

        cache.catalog = "[]"
        val fromConfig = load(null, cache, "de").connections
        // The config fallback keeps only the member allowed by the cached allowlist, so the
        // Netherlands member is dropped.
        assertEquals(listOf("auto", "🇩🇪германия"), fromConfig.map { it.id })
        assertEquals(1, configReads)
        cache.catalog = "{broken"
        assertEquals(2, load(null, cache, "de").connections.size)
    }

    @Test
    fun missingSelectionIsPreservedBeforeCacheIsRewritten() {
        val cache = MemCache(ConnectionCatalog.serializeCatalog(listOf(auto, nl)))
        val h = SelectionHysteresis()
        val first = load(listOf(auto, de), cache, "nl", h)
        // nl is missing from the fetch but selected, so it is appended with status "unknown" and
        // the selection stays. The cache still holds the old list.
        assertEquals(ConnectionLoad(listOf(auto, de, nl.copy(status = "unknown")), "direct", "nl", true), first)
        assertEquals(listOf(auto, nl), ConnectionCatalog.parseCatalog(cache.catalog))
        load(listOf(auto, de), cache, "nl", h)
        // The third straight miss drops nl. The plain fetch is returned, the selection becomes
        // auto/auto and a notice is set.
        val third = load(listOf(auto, de), cache, "nl", h)
        assertEquals(listOf(auto, de), third.connections)
        assertEquals("auto" to "auto", third.entry to third.region)
        assertTrue(third.selectionNotice!!.isNotEmpty())
        assertFalse(ConnectionCatalog.parseCatalog(cache.catalog).contains(de))
    }
}
