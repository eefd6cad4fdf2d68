/*
 * Ends a turn that filled the chat. A stale ticket returns at once. Otherwise the session is
 * marked not interrupted, and the durable messages are shown with a start-new-chat error.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import kotlinx.coroutines.flow.update

@Suppress("TooGenericExceptionCaught")
internal suspend fun ChatViewModel.finishChatFullTurn(ticket: Long, durable: List<AgentMessage>) { if (ticket != generation) return
    sessionStore.markInterrupted(false)
    _uiState.update { it.copy(
        messages = durable.toList(),
        isRunning = false,
        draft = "", streamingText = "",
        pendingEditBatchId = null,
        error = "This chat is full. Your messages are safe. Start a new chat to keep working.",
        forceFreshRuleEvaluationForTicket = null,
        ruleSuggestions = emptyList(),
        compacting = false,
    ) }
}
