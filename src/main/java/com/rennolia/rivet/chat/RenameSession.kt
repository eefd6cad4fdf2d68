package com.rennolia.rivet.chat

import com.rennolia.rivet.storage.CodingSessions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Renames the session, then reloads the session list and the current session's title; any failure
 * other than cancellation is reported as an error message.
 */
internal suspend fun ChatViewModel.renameSessionTask(store: CodingSessions, sessionId: String, title: String) {
    try {
        store.rename(sessionId, title)
        // Reloaded after the rename, so the shown title comes from the store.
        val refreshed = store.list()
        _uiState.update { state ->
            state.copy(
                sessions = refreshed,
                currentSessionTitle = refreshed.find { it.id == state.currentSessionId }?.title,
            )
        }
    } catch (cause: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of being reported as a rename
        // error.
        throw cause
    } catch (error: Exception) {
        _uiState.update { it.copy(error = "Could not rename the session.") }
    }
}
