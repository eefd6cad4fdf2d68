package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.RuntimeController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

@Suppress("TooGenericExceptionCaught")
internal suspend fun ChatViewModel.offerTurnUndo(runtime: RuntimeController, workspaceId: String, id: String, ticket: Long) {
    try {
        // An unfinished checkpoint or a superseded ticket returns without touching state.
        if (!runtime.finishCheckpoint(workspaceId, id) || ticket != generation) return

        val newest = runtime.latestCheckpoint() ?: return
        // Only offer Undo for the checkpoint this turn just finished.
        if (newest.id != id) return

        val undo = undoRowFor(newest)

        _uiState.update {
            it.copy(turnChanges = undo.files, turnChangeCount = undo.fileCount, undoCheckpointId = undo.checkpointId)
        }
    } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
        // Keep an existing error; otherwise report that Undo could not be prepared.
        if (ticket == generation) _uiState.update {
            // Applied only while the ticket is still current.
            if (it.error == null) it.copy(
                error = "Rivet couldn't prepare Undo for these changes. Check the project before continuing.",
            ) else it
        }
    }
}
