package com.rennolia.rivet.chat

/** Mark the persisted active session interrupted (best-effort). */
suspend fun ChatViewModel.markSessionInterrupted() {
    // Callers never see a failure from the store; it is swallowed below.
    try {
        sessionStore.markInterrupted(false)
    } catch (e: Exception) {
        // Session persistence is best-effort; failures are ignored.
    }
}
