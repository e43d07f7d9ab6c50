package io.nekohasekai.sfa.obromex

/**
 * Plain HTTP keepalive gate.
 *
 * Counts *consecutive* failed plain-HTTP rounds; the gate trips once the count
 * reaches `failuresToTrip` (default `FAILURES_TO_TRIP`), so a single transient
 * blip does not trip it.
 */
class PlainHttpGate(private val failuresToTrip: Int = FAILURES_TO_TRIP) {
    private var consecutiveFailures = 0
    val failures: Int get() = consecutiveFailures

    /**
     * Feed one plain-HTTP round's result. Returns true while the gate holds
     * (not tripped), false when disabled or once it has tripped.
     * - disabled → false; counter resets.
     * - idle (`passed` null) → counter unchanged; true while below the limit.
     * - passed → reset, true.
     * - failed → +1; false when it reaches `failuresToTrip`.
     */
    fun record(enabled: Boolean, passed: Boolean?): Boolean {
        if (!enabled) { consecutiveFailures = 0; return false }
        // An idle round neither counts nor resets. Once the limit is reached, idle rounds keep
        // returning false until a pass or a disable.
        if (passed == null) return consecutiveFailures < failuresToTrip // idle: inert
        if (passed) { consecutiveFailures = 0; return true }
        consecutiveFailures += 1
        // With the default of 2: fail returns true (count 1), fail returns false (count 2), and a
        // further fail returns false (count 3). The count keeps rising past the limit, and only a
        // pass or a disable resets it.
        return consecutiveFailures < failuresToTrip
    }

    /** Reset the counter. */
    fun reset() { consecutiveFailures = 0 }

    companion object {
        /** Consecutive failed rounds before the gate trips. */
        const val FAILURES_TO_TRIP = 2
    }
}
