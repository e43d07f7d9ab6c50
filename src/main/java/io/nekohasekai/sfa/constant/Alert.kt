package io.nekohasekai.sfa.constant

/** Why the core could not start, as MainActivity.showAlert titles it. */
enum class Alert {
    EmptyConfiguration,
    StartService,
}
