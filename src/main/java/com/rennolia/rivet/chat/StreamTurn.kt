/*
 * Runs one streaming agent request built from the prepared context and stores its system prompt in
 * lastSystem for the caller. Reasoning deltas and the streamPreview text reach UI state only while
 * ticket equals generation, so a superseded turn stops updating the screen. Usage is then recorded
 * for the session, and any failure there still returns the response.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.AgentToolDefinition
import com.rennolia.rivet.provider.ProviderClient
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/** Stream one agent request, mirror the previews into UI state and record the turn's usage. */
suspend fun ChatViewModel.streamTurn(context: ContextPreparation, lastSystem: Ref.ObjectRef<String?>, client: ProviderClient, ticket: Long, streamPreview: StringBuilder, sessionId: String?, turnId: String?, snapshot: ProviderRuntimeResult.Ready, reasoningPreview: StringBuilder, messages: List<AgentMessage>, tools: List<AgentToolDefinition>, onEvent: (String) -> Unit): AgentResponse {
    val request = context.requestFor(messages)
    lastSystem.element = request.system
    val response = client.streamAgent(
        request,
        { delta: String ->
            if (delta.isNotEmpty()) {
                reasoningPreview.append(delta)
                // On a stale ticket the buffer keeps growing, but UI state is left untouched.
                if (ticket == generation) {
                    val text = reasoningPreview.toString()
                    _uiState.update { it.copy(streamingReasoning = text) }
                }
            }
        },
        onEvent,
    )
    if (ticket == generation) {
        val full = streamPreview.toString()
        // Skips the update when the text is empty or already shown, so no redundant state emission
        // occurs.
        if (full.isNotEmpty() && _uiState.value.streamingText != full) {
            _uiState.update { it.copy(streamingText = full) }
        }
    }
    // With no session id there is nothing to attribute usage to.
    if (sessionId == null) return response
    // Attribute this turn's usage to the session; failures here never fail the turn.
    try {
        val codingSessions = sessions ?: return response
        codingSessions.recordUsage(
            sessionId, turnId, snapshot.config.id, snapshot.config.model,
            response.usage, request.messages, request.system, request.tools,
            snapshot.config.baseUrl, snapshot.config.type, request.reasoning,
        )
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the catch-all below.
        throw e
    } catch (e: Exception) {
        return response
    }
    return response
}
