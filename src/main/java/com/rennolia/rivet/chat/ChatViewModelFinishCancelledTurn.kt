/*
 * Finishes a turn that stopped early. A ticket that no longer matches generation returns at once,
 * before anything is saved. Otherwise it clears the automatic title on a user cancel, persists the
 * durable messages, and reads the runtime's command blocker to choose between a
 * retry-project-changes error and a plain stopped notice.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.runtime.MirrorFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

@Suppress("TooGenericExceptionCaught")
internal suspend fun ChatViewModel.finishCancelledTurn(ticket: Long, sessionId: String?, durable: List<AgentMessage>) { if (ticket != generation) return
    // Decides three things: whether the title is cleared, the second persistTurn argument, and
    // whether Resume is offered.
    val userCancelled = userCancelledTicket == ticket
    // A user-cancelled turn drops its automatic title; a failure here is ignored.
    if (userCancelled && sessionId != null) {
        try {
            sessions?.clearAutoTitle(sessionId)
        } catch (e: Exception) {
        }
    }
    persistTurn(durable, !userCancelled)
    // The blocker code, the failure's code, or null when it could not be read.
    val syncBlocker = try {
        runtimeController.commandBlocker()
    } catch (ce: CancellationException) {
        throw ce
    } catch (failure: MirrorFailure) {
        failure.code
    } catch (e: Exception) {
        null
    }

    // Only codes in SYNC_RECOVERY_CODES count. Any other code, or null, shows the stopped notice
    // and keeps the existing error.
    val syncCode = syncBlocker?.takeIf { it in ChatViewModel.SYNC_RECOVERY_CODES }
    // For example, a turn stopped by failure with two durable messages gets canResume true. A user
    // cancel, or an empty list, gets false.
    _uiState.update { it.copy(
        isRunning = false,
        draft = "",
        streamingText = "",
        streamingReasoning = "",
        pendingEditBatchId = null,
        error = if (syncCode != null) "Rivet stopped before it could save the command's project changes."
            else it.error,
        errorAction = if (syncCode != null) ChatErrorAction.RetryProjectChanges
            else it.errorAction,
        forceFreshRuleEvaluationForTicket = null,
        ruleSuggestions = emptyList(),
        info = if (syncCode != null) null else "Stopped. Any saved project changes remain.",
        canResume = !userCancelled && durable.isNotEmpty(),
        compacting = false,
    ) }
}
