package com.rennolia.rivet.chat

/** Clear the persisted active session's interrupted flag (best-effort). */
suspend fun ChatViewModel.clearSessionInterrupted() {
    // Callers never see a failure from the store; it is swallowed below.
    try {
        sessionStore.markInterrupted(false)
    } catch (e: Exception) {
        // Session persistence is best-effort; failures are ignored.
    }
}
