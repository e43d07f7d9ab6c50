package io.nekohasekai.sfa.constant

/** Lifecycle of the core run by bg.BoxService. */
enum class Status {
    Stopped,
    Starting,
    Started,
    Stopping,
}
