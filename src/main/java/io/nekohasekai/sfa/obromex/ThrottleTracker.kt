/*
 * Reports throttling once traffic has been demanded but starved continuously for at least
 * sustainMs. Any sample that breaks that streak restarts the timer, and so does a null sample.
 */
package io.nekohasekai.sfa.obromex

internal class ThrottleTracker(private val sustainMs: Long = ReliabilityParams.THROTTLE_SUSTAIN_MS) {
    var starvedSinceMs: Long? = null
        private set

    fun reset() {
        starvedSinceMs = null
    }

    fun update(sample: ThroughputSample?, hasConnections: Boolean, now: Long): Boolean {
        if (sample == null) {
            reset()
            return false
        }

        val willing = DemandGate.demand(sample.txRate, hasConnections)
        val starved = DemandGate.starved(sample.rxRate)
        if (willing && starved) {
            // Only the first starved sample sets the start time, so later ones extend the streak.
            if (starvedSinceMs == null) {
                starvedSinceMs = now
            }
        } else {
            reset()
        }

        return throttled(now)
    }

    fun throttled(now: Long): Boolean =
        starvedSinceMs?.let { now - it >= sustainMs } == true
}
