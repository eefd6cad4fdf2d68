package com.rennolia.rivet.ui

/**
 * Top-level destinations. [contentKey] names each one's saved state, so a screen keeps its state
 * after being left and reopened.
 */
enum class RivetDestination(val contentKey: String) {
    Chat("chat"),
    History("history"),
    Settings("settings"),
    Appearance("appearance"),
    About("about"),
    Processes("processes"),
    Providers("providers"),
}

/**
 * A process navigation request: 0 asks for nothing, any other value opens Processes.
 */
fun handleNavigationRequest(request: Int, navigate: (RivetDestination) -> Unit) {
    if (request != 0) navigate(RivetDestination.Processes)
}
