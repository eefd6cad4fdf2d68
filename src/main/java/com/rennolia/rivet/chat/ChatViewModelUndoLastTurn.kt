/*
 * Checks that the request still targets the runtime's latest checkpoint, then undoes it and writes
 * success, conflict or failure into the shared chat UI state. Every outcome except cancellation
 * clears the undoing flag.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.MirrorFailure
import com.rennolia.rivet.runtime.MirrorSync
import com.rennolia.rivet.runtime.RuntimeController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Undoes the latest checkpoint when it is still the one with `requestId`,
 * and reports the outcome in the UI state.
 */
internal suspend fun MutableStateFlow<ChatUiState>.undoLastTurn(
    controller: RuntimeController,
    requestId: String,
) {
    try {
        val latest = controller.latestCheckpoint()
        // A null latest checkpoint also fails this check, so a stale request never reaches the
        // undo call.
        if (latest?.id != requestId) {
            update { state ->
                state.copy(
                    undoCheckpointId = null,
                    undoing = false,
                    undoError = "This change is no longer the latest one Rivet can undo.",
                )
            }
            return
        }
        val result = controller.undoLastCheckpoint()
        when (result.state) {
            // NoChanges counts as success, so the turn's change list is emptied and the pending
            // checkpoint dropped.
            MirrorSync.Ok, MirrorSync.NoChanges -> update { state ->
                state.copy(
                    turnChanges = emptyList(),
                    turnChangeCount = 0,
                    undoCheckpointId = null,
                    undoing = false,
                    info = "Changes undone.",
                )
            }
            // Unlike the success and stale paths, this leaves undoCheckpointId set.
            MirrorSync.Conflict -> update { state ->
                state.copy(
                    undoing = false,
                    undoError = undoFailureMessage(
                        MirrorFailure(
                            "conflict",
                        ),
                    ),
                )
            }
            else -> update { state ->
                state.copy(undoing = false, undoError = undoFailureMessage(null))
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an undo error.
        throw e
    } catch (e: Exception) {
        update { state -> state.copy(undoing = false, undoError = undoFailureMessage(e)) }
    }
}
