package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.database.preference.ActionDispatcher

data class UiConnection(
    val id: String,
    val label: String,
    val flags: String,
    val entry: String,
    val regionId: String,
    val matchKeywords: List<String>,
    val isAuto: Boolean,
    val isDefault: Boolean = false,
    // "offline" makes the variant unselectable; defaults to "unknown".
    val status: String = "unknown",
    val isEphemeral: Boolean = false,
    val exactMemberTag: String? = null,
    val isTemporarilyUnavailable: Boolean = false,
    val load: String? = null,
    val reachable: Boolean = true,
    val lastError: String? = null,
) {
    // Pairs each flag segment with its label segment; falls back to "flags label" when the counts differ.
    val displayTitle: String
        get() = run {
            // E.g. flags "A → B", label "Berlin → Oslo" gives "A Berlin → B Oslo".
            val flagSegments = flags.split(" → ")
            val labelSegments = label.split(" → ")
            if (flagSegments.size != labelSegments.size) {
                // Empty flags still split into one segment, so a single-part label matches and
                // never reaches this fallback.
                if (flags.isEmpty()) label else "$flags $label"
            } else {
                (flagSegments.indices).joinToString(" → ", transform = ActionDispatcher(flagSegments, labelSegments) as (Int) -> CharSequence)
            }
        }

    // Keep offline and temporarily unavailable variants visible but unselectable.
    val isSelectable: Boolean get() = status != "offline" && !isTemporarilyUnavailable

    companion object {
        @JvmStatic
        fun joinFlagAndLabel(flagSegments: List<String>, labelSegments: List<String>, i: Int): String {
            val flag = flagSegments[i].trim()
            val seg = labelSegments[i].trim()
            // Empty flag segments add no leading space.
            return if (flag.isEmpty()) seg else "$flag $seg"
        }
    }
}
