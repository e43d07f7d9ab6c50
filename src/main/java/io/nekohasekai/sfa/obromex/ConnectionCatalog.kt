package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.utils.HTTPClient
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Список точек подключения из `GET /tv/connections`: разбор каталога,
 * запасной список из конфига и разрешение выбора в тег outbound'а.
 */
object ConnectionCatalog {

    /**
     * Встроенный «Авто» (entry/regionId = "auto"), синтезируется клиентом;
     * всегда первый в [fallbackFromConfig].
     */
    val DEFAULT_AUTO: UiConnection = UiConnection(
        id = "auto",
        label = "Авто",
        flags = "⚡",
        entry = "auto",
        regionId = "auto",
        matchKeywords = emptyList(),
        isAuto = true,
        isDefault = true,
    )

    private const val FETCH_TIMEOUT_MS = 20_000L

    /**
     * Каталог с сервера. Сетевой или парс-сбой, как и пустой каталог, даёт null.
     */
    suspend fun fetch(): List<UiConnection>? {
        val conns = runCatching {
            // runCatching is inline, so this return leaves fetch itself with null. It does not
            // just end the lambda.
            val body = HTTPClient.getStringOrNull("https://api.example/tv/connections?caps=ephemeral", FETCH_TIMEOUT_MS)
                ?: return null
            parseCatalog(body)
        }.getOrNull()
        // An empty catalog counts as a failure, so callers treat it like a network error.
        return if (conns != null && conns.isNotEmpty()) conns else null
    }

    /**
     * Есть ли в каталоге точки, которые не auto и не ephemeral.
     */
    fun hasPermanentConnection(list: List<UiConnection>): Boolean =
        list.any { !it.isAuto && !it.isEphemeral }

    /**
     * Можно ли переиспользовать outbound точки после неудачного wake:
     * только для не эфемерных.
     */
    fun mayReuseOutboundAfterWakeFailure(connection: UiConnection): Boolean =
        !connection.isEphemeral

    /**
     * Reconnect, если взведён первый флаг; NoOp, если взведены оба остальных;
     * иначе Select.
     */
    fun wakeReseedAction(
        hasPermanentConnection: Boolean,
        wakeFailed: Boolean,
        pollingEnabled: Boolean,
    ): WakeReseedAction = when {
        // Checked first: a permanent connection means Reconnect even when wake failed.
        hasPermanentConnection -> WakeReseedAction.Reconnect
        wakeFailed && pollingEnabled -> WakeReseedAction.NoOp
        else -> WakeReseedAction.Select
    }

    /**
     * Попадает ли нормализованное имя участника в allowlist.
     */
    private fun isPermanent(label: String, allowlist: Set<String>): Boolean {
        // With an empty allowlist nothing counts as permanent, so fallbackFromConfig returns only
        // Auto.
        if (allowlist.isEmpty()) return false
        // The "(N)" suffix is removed before the "obromex" tail. "🇩🇪 Germany obromex1 (2)" becomes
        // "germany", but "Germany (2) obromex1" keeps "(2)".
        val normalized = normalizeMemberName(label)
        return normalized.isNotBlank() && normalized in allowlist
    }

    // Есть ли в строке хоть один regional indicator (часть флага-эмодзи).
    private fun hasFlag(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // U+1F1E6..U+1F1FF are the 26 regional indicator letters. They lie outside the BMP, so
            // each takes two chars, hence stepping by charCount.
            if (cp in 0x1F1E6 until 0x1F200) return true
            i += Character.charCount(cp)
        }
        return false
    }

    // Убирает regional indicators и 🚀.
    private fun stripFlags(text: String): String {
        val builder = StringBuilder()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (cp !in 0x1F1E6 until 0x1F200 && cp != 0x1F680) {
                builder.appendCodePoint(cp)
            }
            i += Character.charCount(cp)
        }
        return builder.toString()
    }

    /**
     * Последний флаг-эмодзи (пара regional indicators) в строке, либо null.
     */
    fun extractLastFlag(text: String): String? {
        var last: String? = null
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val size = Character.charCount(cp)
            if (cp in 0x1F1E6 until 0x1F200) {
                val next = i + size
                if (next < text.length) {
                    val cp2 = text.codePointAt(next)
                    if (cp2 in 0x1F1E6 until 0x1F200) {
                        val size2 = Character.charCount(cp2)
                        last = text.substring(i, next + size2)
                        // Both indicators of a matched pair are skipped, so three in a row (A, B,
                        // C) give "AB". The lone C is ignored.
                        i += size + size2
                        continue
                    }
                }
            }
            i += size
        }
        return last
    }

    // Имя участника без флагов, суффикса "(N)" и хвоста "obromex…", в нижнем регистре.
    private fun normalizeMemberName(name: String): String =
        stripFlags(name).trim()
            .replace(Regex("\\s*\\(\\d+\\)\\s*$"), "")
            .trim()
            .replace(Regex("\\s+vapen\\S*$", RegexOption.IGNORE_CASE), "")
            .trim()
            .lowercase()

    /**
     * Invalid JSON gives null instead of throwing.
     */
    private fun outboundsFrom(config: String): JSONArray? =
        runCatching { JSONObject(config).optJSONArray("outbounds") }.getOrNull()

    // Члены selector'а с тегом "proxy".
    private fun selectorMembersFrom(outbounds: JSONArray?): List<String> {
        if (outbounds == null) return emptyList()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            // Only the first outbound tagged "proxy" is read. If it has no outbounds array, the
            // result is empty.
            if (outbound.optString("tag") != "proxy") continue
            return outbound.optJSONArray("outbounds")?.toStringList() ?: emptyList()
        }
        return emptyList()
    }

    private fun JSONArray?.urltestTagFrom(): String? {
        if (this == null) return null
        return (0 until length()).firstNotNullOfOrNull { i ->
            optJSONObject(i)
                ?.takeIf { it.optString("type") == "urltest" }
                ?.optString("tag")
                ?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Missing or blank elements are dropped.
     */
    private fun JSONArray.toStringList(): List<String> =
        (0 until length()).mapNotNull { i -> optString(i).ifBlank { null } }

    fun serializeAllowlist(allowlist: Set<String>): String =
        JSONArray().apply { allowlist.forEach { put(it) } }.toString()

    /**
     * Malformed input gives an empty set, which marks nothing as permanent.
     */
    fun deserializeAllowlist(raw: String): Set<String> =
        runCatching { JSONArray(raw).toStringList().toHashSet() }
            .getOrDefault(emptySet())

    /**
     * Ключи регионов (части label и match_keywords без флагов, от 3 символов)
     * для не auto и не ephemeral точек.
     */
    fun regionAllowlist(list: List<UiConnection>): Set<String> {
        val set = HashSet<String>()
        for (conn in list) {
            if (conn.isAuto || conn.isEphemeral) continue
            // "🇩🇪 Germany → 🇫🇷 Paris" yields the keys "germany" and "paris". Keys shorter than 3
            // chars are dropped.
            for (part in conn.label.split(" → ")) {
                val key = stripFlags(part).trim().lowercase()
                if (key.length >= 3) set.add(key)
            }
            for (keyword in conn.matchKeywords) {
                val key = stripFlags(keyword).trim().lowercase()
                if (key.length >= 3) set.add(key)
            }
        }
        return set
    }

    /**
     * Запасной каталог из конфига: «Авто» плюс члены selector'а "proxy"
     * с флагом, чьё имя есть в allowlist.
     */
    fun fallbackFromConfig(config: String, entry: String, allowlist: Set<String>): List<UiConnection> {
        val outbounds = outboundsFrom(config)
        val members = selectorMembersFrom(outbounds)
        val urltestTag = outbounds.urltestTagFrom()
        // Auto is always present, even when no member qualifies.
        val result = arrayListOf(DEFAULT_AUTO)
        for (member in members) {
            // The urltest member and members without a regional indicator never become entries.
            if (member == urltestTag || !hasFlag(member)) continue
            // Only the text before the first space is kept. "🇩🇪Berlin extra" gives "🇩🇪Berlin",
            // while "🇩🇪 Berlin" leaves just the flag, which normalizes to blank and is rejected.
            val name = member.substringBefore(' ').trim()
            if (name.isBlank() || !isPermanent(name, allowlist)) continue
            result.add(
                UiConnection(
                    id = name.lowercase(),
                    label = stripFlags(name).trim(),
                    flags = extractLastFlag(name) ?: "",
                    entry = entry,
                    regionId = name.lowercase(),
                    matchKeywords = listOf(name.lowercase()),
                    isAuto = false,
                    exactMemberTag = member,
                ),
            )
        }
        return result
    }

    fun parseCatalog(body: String): List<UiConnection> =
        parseServerList(JSONArray(body))

    private fun parseServerList(array: JSONArray): List<UiConnection> = buildList {
        for (i in 0 until array.length()) {
            // A non-object element throws. Inside fetch that becomes null for the whole catalog.
            val o = array.getJSONObject(i)
            // Entries without an id are skipped rather than failing the list.
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
            add(
                UiConnection(
                    id = id,
                    label = o.optString("label"),
                    flags = o.optString("flags"),
                    entry = o.optString("entry").ifBlank { "auto" },
                    regionId = o.optString("region_id").ifBlank { "auto" },
                    matchKeywords = o.optJSONArray("match_keywords")?.toStringList() ?: emptyList(),
                    isAuto = o.optString("kind") == "auto",
                    isDefault = o.optBoolean("is_default", false),
                    status = o.optString("status").ifBlank { "unknown" },
                    isEphemeral = o.optBoolean("is_ephemeral", false),
                    load = if (o.isNull("load")) null else normalizeLoad(o.optString("load")),
                ),
            )
        }
    }

    fun serializeCatalog(list: List<UiConnection>): String {
        val array = JSONArray()
        for (conn in list) {
            val o = JSONObject()
            o.put("id", conn.id)
            o.put("label", conn.label)
            o.put("flags", conn.flags)
            o.put("entry", conn.entry)
            o.put("region_id", conn.regionId)
            o.put("match_keywords", JSONArray().apply { conn.matchKeywords.forEach { put(it) } })
            // Every non-auto entry is written as "region", which parseCatalog reads back as isAuto
            // = false. exactMemberTag is not part of this format.
            o.put("kind", if (conn.isAuto) "auto" else "region")
            o.put("is_default", conn.isDefault)
            o.put("status", conn.status)
            o.put("is_ephemeral", conn.isEphemeral)
            // Omitted when null, so parsing gives null again.
            conn.load?.let { o.put("load", it) }
            array.put(o)
        }
        return array.toString()
    }

    private fun normalizeLoad(raw: String): String = when (raw) {
        "low", "mid", "high" -> raw
        else -> "unknown"
    }

    /**
     * Значение по умолчанию: isDefault, иначе первый isAuto, иначе первый.
     * Для пустого [list] бросает NoSuchElementException.
     */
    fun defaultOf(list: List<UiConnection>): UiConnection =
        list.firstOrNull { it.isDefault } ?: list.firstOrNull { it.isAuto } ?: list.first()

    /**
     * Совпадение по паре (entry, regionId) сохраняет выбор; иначе откат на [defaultOf].
     */
    fun reconcileSelection(
        list: List<UiConnection>,
        entry: String,
        regionId: String,
    ): Pair<String, String> {
        // Both entry and regionId must match. A matching entry with another region falls back to
        // the default.
        val keep = list.any { it.entry == entry && it.regionId == regionId }
        return if (keep) entry to regionId else {
            val default = defaultOf(list)
            default.entry to default.regionId
        }
    }

    /**
     * Выбранная точка по паре (entry, regionId), иначе [defaultOf].
     */
    fun selected(list: List<UiConnection>, entry: String, regionId: String): UiConnection {
        return list.firstOrNull { it.entry == entry && it.regionId == regionId }
            ?: defaultOf(list)
    }

    /**
     * Тег члена selector'а "proxy" для точки: точный тег, затем по флагу,
     * затем по ключевым словам (от 4 символов, без учёта регистра).
     * Для auto и эфемерных без точного тега — null.
     */
    fun resolveMemberTag(config: String, connection: UiConnection): String? {
        if (connection.isAuto) return null
        val members = selectorMembersFrom(outboundsFrom(config))
        val exactMemberTag = connection.exactMemberTag
        // The exact tag is used only while it is still a member of the selector.
        if (exactMemberTag != null && exactMemberTag in members) return exactMemberTag
        // Ephemeral points are never matched by flag or keyword.
        if (connection.isEphemeral) return null
        val flag = extractLastFlag(connection.flags)
        // Substring match: flags "🇩🇪" selects the first member containing 🇩🇪.
        val byFlag = if (flag != null) members.firstOrNull { it.contains(flag) } else null
        if (byFlag != null) return byFlag
        // Keywords under 4 chars, such as "de", never match.
        return members.firstOrNull { member ->
            connection.matchKeywords.any { keyword ->
                keyword.length >= 4 && member.lowercase().contains(keyword.lowercase())
            }
        }
    }

    /**
     * Название протокола конечного outbound'а в конфиге: от [detourTag]
     * (или тега urltest) вниз по selector/urltest-цепочке по первому члену;
     * null, если конфига, outbound'а нет или цепочка не дошла до листа.
     */
    fun protocolLabelFor(config: String, detourTag: String?): String? {
        val outbounds = outboundsFrom(config) ?: return null
        val byTag = HashMap<String, JSONObject>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val tag = outbound.optString("tag").takeIf { it.isNotBlank() } ?: continue
            byTag[tag] = outbound
        }
        // Without a detour tag, resolution starts from the first urltest outbound.
        var tag = detourTag ?: outbounds.urltestTagFrom() ?: return null
        // Лимит глубины — защита от вырожденного/циклического конфига.
        repeat(4) {
            val outbound = byTag[tag] ?: return null
            val type = outbound.optString("type")
            if (type == "selector" || type == "urltest") {
                val members = outbound.optJSONArray("outbounds") ?: return null
                // An empty members array yields "" here rather than null. byTag has no "" key, so
                // the next hop returns null.
                tag = members.optString(0) ?: return null
            } else {
                return ProtocolNames.displayName(type)
            }
        }
        return null
    }

    enum class WakeReseedAction {
        Reconnect,
        Select,
        NoOp,
    }
}
