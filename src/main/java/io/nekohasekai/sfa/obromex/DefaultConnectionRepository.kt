/*
 * Builds the connection list from a fresh fetch when one is usable, otherwise from the stored
 * catalog, otherwise from config text. A selection hysteresis sees every fetch result and decides
 * whether to store it, what to display, whether to keep the requested selection and which notice
 * to attach.
 */
package io.nekohasekai.sfa.obromex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DefaultConnectionRepository(private val fetchCatalog: suspend () -> List<UiConnection>?,
                                  private val cache: ConnectionCatalogCache,
                                  private val selectionHysteresis: SelectionHysteresis = SelectionHysteresis()) : ConnectionRepository {
    constructor() : this(ConnectionCatalog::fetch, SettingsConnectionCatalogCache.INSTANCE)

    override suspend fun load(entry: String, regionId: String, readConfigText: () -> String): ConnectionLoad {
        // A fetched catalog is kept only if hasPermanentConnection accepts it, and otherwise it
        // counts as no fetch.
        val fetched = fetchCatalog()?.takeIf(ConnectionCatalog::hasPermanentConnection)
        val authoritative = fetched != null
        // A stored catalog that fails to parse or is empty is treated as absent.
        val cached = withContext(Dispatchers.IO) { runCatching { ConnectionCatalog.parseCatalog(cache.catalogJson) }.getOrNull()?.takeIf { it.isNotEmpty() } }
        val active = cached?.firstOrNull { it.entry == entry && it.regionId == regionId }
        val decision = selectionHysteresis.observe(authoritative, fetched.orEmpty(), entry, regionId, active)
        // The order of preference is the fetched list, then the stored list with every status
        // reset to unknown, then the config fallback built with the stored allowlist.
        val list = fetched?.also {
            if (decision.cacheServerCatalog) withContext(Dispatchers.IO) {
                cache.catalogJson = ConnectionCatalog.serializeCatalog(it)
                cache.allowlistJson = ConnectionCatalog.serializeAllowlist(ConnectionCatalog.regionAllowlist(it))
            }
        } ?: cached?.map(::forgetStatus)
        ?: withContext(Dispatchers.IO) {
            ConnectionCatalog.fallbackFromConfig(readConfigText(), entry, ConnectionCatalog.deserializeAllowlist(cache.allowlistJson))
        }
        // Only a server catalog may be replaced by the hysteresis' display list
        val displayed = if (fetched != null) decision.displayConnections ?: list else list
        var selected = ConnectionCatalog.reconcileSelection(displayed, entry, regionId)
        // The hysteresis can keep the requested pair even when reconciliation would pick another.
        if (decision.preserveSelection) selected = entry to regionId
        return ConnectionLoad(displayed, selected.first, selected.second, authoritative, decision.notice)
    }
}
