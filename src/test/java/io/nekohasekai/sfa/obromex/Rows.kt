package io.nekohasekai.sfa.obromex

// Test helper: a catalog row with only the fields a test cares about.
internal fun row(
    id: String,
    entry: String = "direct",
    region: String = id,
    keywords: List<String> = emptyList(),
    isAuto: Boolean = false,
    status: String = "unknown",
    ephemeral: Boolean = false,
    flags: String = "",
    label: String = id,
    tag: String? = null,
    isDefault: Boolean = false,
) = UiConnection(
    id = id, label = label, flags = flags, entry = entry, regionId = region, matchKeywords = keywords,
    isAuto = isAuto, isDefault = isDefault, status = status, isEphemeral = ephemeral, exactMemberTag = tag,
)
