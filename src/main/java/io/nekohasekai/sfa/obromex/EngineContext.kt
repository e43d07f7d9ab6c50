/*
 * Immutable bundle of five boolean flags, all false unless a caller sets them.
 */
package io.nekohasekai.sfa.obromex

data class EngineContext(
    val autoEligible: Boolean = false,
    val hasNextCandidate: Boolean = false,
    val onNonPreferred: Boolean = false,
    val preferredCooldownExpired: Boolean = false,
    val currentOnline: Boolean = false,
)
