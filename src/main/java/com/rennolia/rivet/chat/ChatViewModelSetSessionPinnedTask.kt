/*
 * Pins or unpins a stored conversation and reloads the session list. Cancellation propagates,
 * while other failures leave the list unchanged and show an error.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.storage.CodingSessions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.setSessionPinnedTask(store: CodingSessions, id: String, pinned: Boolean) {
    try {
        store.setPinned(id, pinned)
        _uiState.update { it.copy(sessions = store.list()) }
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        _uiState.update { it.copy(error = "Could not update this conversation.") }
    }
}
