package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.ConnectionCatalog

/** Один запрос каталога подключений: статус подключения региона `regionId` или null. */
internal suspend fun fetchRegionStatus(regionId: String) =
    ConnectionCatalog.fetch()?.firstOrNull { it.regionId == regionId }?.status
