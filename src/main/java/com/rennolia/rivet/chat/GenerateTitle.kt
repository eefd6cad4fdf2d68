package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.provider.AgentRequest
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.storage.CodingSessions
import kotlinx.coroutines.flow.update

/**
 * Records the usage of the title request, then forwards the generated title to the session store,
 * which renames the row only while its current title is still the default; without a usable title the
 * auto-title flag is cleared. Afterwards the session list, the current title and the usage counters are
 * refreshed in the UI state.
 */
internal suspend fun applyGeneratedTitle(
    sessions: CodingSessions,
    sessionId: String,
    turnId: String,
    config: ProviderConfig,
    response: AgentResponse,
    request: AgentRequest,
    viewModel: ChatViewModel,
    renameRevision: Long,
) {
    // Recorded first, so the title request's usage is kept even when no title results.
    sessions.recordUsage(
        sessionId,
        "title-$turnId",
        config.id,
        config.model,
        response.usage,
        request.messages,
        request.system,
        request.tools,
        config.baseUrl,
        config.type,
        request.reasoning,
    )
    // A response that requests tools is never treated as a title.
    val title = if (response.toolCalls.isEmpty()) ConversationTitle.sanitize(response.text) else null
    if (title != null) {
        // This literal must equal the stored default title, or the rename never matches.
        sessions.renameIfCurrentTitle(sessionId, "New session", title)
    } else {
        sessions.clearAutoTitle(sessionId)
    }
    // The refreshed list and title are only applied if no rename happened in the meantime; the usage
    // only if the same session is still current.
    val refreshedSessions = sessions.list()
    // Read before the usage query, so the update can detect a session switch meanwhile.
    val refreshedCurrentSessionId = viewModel._uiState.value.currentSessionId
    val refreshedUsage = refreshedCurrentSessionId?.let { sessions.usage(it) }
    viewModel._uiState.update { state ->
        val unchanged = renameRevision == viewModel.titleRenameRevision
        state.copy(
            sessions = if (unchanged) {
                refreshedSessions
            } else {
                state.sessions
            },
            currentSessionTitle = if (unchanged) {
                refreshedSessions.find { it.id == state.currentSessionId }?.title
                    ?: state.currentSessionTitle
            } else {
                state.currentSessionTitle
            },
            usage = if (state.currentSessionId == refreshedCurrentSessionId) {
                refreshedUsage
            } else {
                state.usage
            },
        )
    }
}
