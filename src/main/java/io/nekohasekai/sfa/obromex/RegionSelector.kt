package io.nekohasekai.sfa.obromex

import android.util.Log
import io.nekohasekai.libbox.LogEntry
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.utils.CommandClient
import io.nekohasekai.sfa.utils.CommandTarget
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RegionSelector(private val scope: CoroutineScope) {

    /** Fetch groups from sing-box (one-shot) — подключаемся к CommandServer. */
    private suspend fun fetchGroups(): List<OutboundGroup>? = withTimeout(3_000) {
        val deferred = CompletableDeferred<List<OutboundGroup>?>()
        val client = CommandClient(
            scope,
            CommandClient.ConnectionType.Groups,
            object : CommandClient.Handler {
                override fun onConnected() {}
                override fun onDisconnected() {}
                override fun onConnectionError(kind: CommandClient.ConnectionErrorKind, message: String) {
                    // Guarded because the handler can fire repeatedly: only the first group
                    // snapshot or error is kept. An error yields an empty list, not null, so
                    // callers see "no group" instead of a failed fetch.
                    if (!deferred.isCompleted) deferred.complete(emptyList())
                }
                override fun updateGroups(newGroups: MutableList<OutboundGroup>) {
                    if (!deferred.isCompleted) deferred.complete(newGroups)
                }
                override fun clearLogs() {}
                override fun appendLogs(messages: MutableList<LogEntry>) {}
                override fun updateStatus(status: StatusMessage) {}
            }
        )
        client.connect()
        try {
            deferred.await()
        } finally {
            // Runs even when the 3 s timeout cancels the await, so the client is always
            // disconnected. On timeout the function throws instead of returning null.
            client.disconnect()
        }
    }

    /** Найти группу, где мы можем выбрать уходящий outbound: сначала selectable selector, иначе первую selectable. */
    private suspend fun fetchSelectableGroup(): OutboundGroup? {
        val groups = fetchGroups() ?: return null
        // A selector is preferred. Any other selectable group is only the fallback.
        return groups.firstOrNull { it.selectable && it.type == "selector" }
            ?: groups.firstOrNull { it.selectable }
    }

    /**
     * Реально активный протокол (pretty-имя). Обходит цепочку групп начиная с
     * "proxy" (не более 4 шагов): если selected — имя дочерней группы, переходим в неё,
     * иначе берём тип выбранного member'а. Null = не удалось определить
     * (нет групп / пустой selected / тип неизвестен).
     */
    suspend fun activeProtocolLabel(): String? {
        val all = fetchGroups()?.takeIf { it.isNotEmpty() } ?: return null
        val byTag = all.associateBy { it.tag }
        var cur: OutboundGroup? = byTag["proxy"]
            ?: all.firstOrNull { it.selectable && it.type == "selector" }
            ?: all.firstOrNull { it.selectable }
            ?: return null
        // At most four hops, so groups whose selections point at each other cannot loop forever.
        // If the chain is still a group after four hops, the result is null.
        repeat(4) {
            val g = cur ?: return null
            val sel = g.selected
            if (sel.isBlank()) return null
            val group = byTag[sel]
            // Acts as "continue": the next iteration inspects the child group.
            if (group != null) { cur = group; return@repeat }
            // Это member конечной группы → берём _type выбранного member'а.
            val type = itemTypeOf(g, sel) ?: return null
            return ProtocolNames.displayName(type)
        }
        return null
    }

    /**
     * _type конкретного member'а внутри группы (поле [io.nekohasekai.libbox.OutboundGroupItem].type).
     * Null — если member не найден или тип пуст.
     */
    private fun itemTypeOf(group: OutboundGroup, tag: String): String? {
        val iter = group.items
        while (iter.hasNext()) {
            val member = iter.next()
            if (member.tag == tag) return member.type.takeIf { it.isNotBlank() }
        }
        return null
    }

    /** Применить выбор tag для group. Пусто = "Авто" → оставляем urltest по умолчанию. */
    suspend fun applyTag(tag: String?): String? {
        if (tag.isNullOrBlank()) {
            Log.i(TAG, "applyTag: пусто (Авто) — оставляем urltest-дефолт")
            return null
        }
        val group = fetchSelectableGroup() ?: run {
            Log.w(TAG, "applyTag: selectable-группа не найдена")
            return null
        }
        // Простая проверка через итерацию
        val iter = group.items
        var exists = false
        while (iter.hasNext()) {
            if (iter.next().tag == tag) { exists = true; break }
        }
        // An unknown member is never sent to selectOutbound. The result is null, the same as any
        // other failure.
        if (!exists) {
            Log.w(TAG, "applyTag: member «$tag» не найден в группе")
            return null
        }
        // Success returns the applied tag. Any exception is logged and mapped to null.
        return withContext(Dispatchers.IO) {
            try {
                CommandTarget.standaloneClient().selectOutbound(group.tag, tag)
                Log.i(TAG, "applyTag: выбран «$tag» в группе «${group.tag}»")
                tag
            } catch (t: Throwable) {
                Log.e(TAG, "applyTag: selectOutbound упал", t)
                null
            }
        }
    }

    /**
     * applyTag с задержкой 1.5с перед применением; любые ошибки игнорируются.
     */
    suspend fun applyTagAtStartup(tag: String?) {
        if (tag.isNullOrBlank()) return
        try {
            // The catch below takes Throwable, so cancellation during this delay or inside
            // applyTag is also swallowed.
            delay(1_500)
            applyTag(tag)
        } catch (_: Throwable) {}
    }

    companion object {
        private const val TAG = "ObromexRegion"
    }
}
