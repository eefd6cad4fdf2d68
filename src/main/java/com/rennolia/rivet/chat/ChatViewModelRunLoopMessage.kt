/*
 * Commits one completed agent message from a run whose ticket still matches the current
 * generation. It persists the history plus the message before appending to durable, then rebuilds
 * the UI state in a single update: trimmed messages, reasoning reattached by index, cleared
 * previews, pruned tool lifecycle, activity text and command confirmation. After that, a tool
 * message that follows a mutation may record a checkpoint post, and the shared Ref flags record
 * whether a post check is needed or the checkpoint is broken.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentToolLifecycle
import com.rennolia.rivet.runtime.RuntimeController
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.handleAgentMessage(
    ticket: Long,
    durable: MutableList<AgentMessage>,
    streamPreview: StringBuilder,
    reasoningPreview: StringBuilder,
    checkpointId: Ref.ObjectRef<String?>,
    mutationStartedSincePost: Ref.BooleanRef,
    workspaceId: Ref.ObjectRef<String?>,
    checkpointBroken: Ref.BooleanRef,
    runtime: RuntimeController,
    needsPostCheck: Ref.BooleanRef,
    message: AgentMessage,
) {
    // A message from a superseded run changes nothing, neither persistence nor durable nor the UI.
    if (ticket != generation) return
    val turnMessages = durable + message
    // Persisting comes first, so if persistTurn throws, durable and activeMessages stay as they
    // were.
    persistTurn(turnMessages, true)
    durable.add(message)
    // toList takes a snapshot, so later appends to durable do not show through activeMessages.
    activeMessages = durable.toList()
    streamPreview.setLength(0)
    // An assistant message takes over the reasoning streamed before it.
    val completedStreamingReasoning = if (message.role == AgentRole.Assistant) {
        reasoningPreview.toString().also { reasoningPreview.setLength(0) }
    } else {
        ""
    }
    // The linked set drops repeated call ids while keeping their order.
    val completedToolCorrelationKeys = message.toolResults.mapTo(linkedSetOf()) {
        AgentToolLifecycle.keyFor(it.callId)
    }
    _uiState.update { committed ->
        // Keep the last 100 messages and shift reasoning indexes by the number dropped.
        val baseMessages = committed.messages + message
        // With 99 committed messages the new one makes 100 and the offset is 0; with 101 committed
        // it is 2, so reasoning at index 1 is dropped and index 5 becomes 3.
        val messageOffset = (baseMessages.size - 100).coerceAtLeast(0)
        val trimmedMessages = baseMessages.takeLast(100)
        val currentMessageReasoning = if (messageOffset == 0) {
            committed.messageReasoning
        } else {
            committed.messageReasoning.mapNotNull { (index, reasoning) ->
                val shifted = index - messageOffset
                if (shifted >= 0) shifted to reasoning else null
            }.toMap()
        }
        val nextMessageReasoning = if (
            message.role == AgentRole.Assistant && completedStreamingReasoning.isNotBlank()
        ) {
            // The new message is always last in the trimmed list, so its reasoning goes at size
            // minus one.
            currentMessageReasoning + ((trimmedMessages.size - 1) to completedStreamingReasoning)
        } else {
            currentMessageReasoning
        }
        // Only an assistant message clears the streamed reasoning; tool and other messages leave
        // it running.
        val nextStreamingReasoning = when (message.role) {
            AgentRole.Assistant -> ""
            else -> committed.streamingReasoning
        }
        // Tools whose results arrived in this message leave the lifecycle list.
        val nextLifecycle = committed.toolLifecycle.filterNot { event ->
            completedToolCorrelationKeys.contains(event.correlationKey)
        }
        // The first tool call's name sets the activity; with no tool calls, a tool message shows a
        // generic status and any other role keeps the current one.
        val nextActivity = message.toolCalls.firstOrNull()
            ?.let { ChatViewModel.activityFor(it.name) }
            ?: if (message.role == AgentRole.Tool) "Working on it…" else committed.activity
        // A confirmation is pending only when the message asks for run_command and carries no tool
        // results.
        val nextCommandPending = message.toolResults.isEmpty()
            && message.toolCalls.any { it.name == "run_command" }
        committed.copy(
            messages = trimmedMessages,
            streamingText = "",
            streamingReasoning = nextStreamingReasoning,
            messageReasoning = nextMessageReasoning,
            activity = nextActivity,
            toolLifecycle = nextLifecycle,
            commandConfirmationPending = nextCommandPending,
        )
    }
    val checkpoint = checkpointId.element
    val currentWorkspaceId = workspaceId.element
    // A post is recorded only after a tool message following a mutation, with both ids known and
    // the checkpoint not yet broken.
    if (
        message.role == AgentRole.Tool &&
        mutationStartedSincePost.element &&
        checkpoint != null &&
        currentWorkspaceId != null &&
        !checkpointBroken.element
    ) {
        try {
            runtime.recordCheckpointPost(currentWorkspaceId, checkpoint)
            needsPostCheck.element = true
            // Resetting this flag means the next post waits for another mutation.
            mutationStartedSincePost.element = false
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so it stops the coroutine instead of marking the
            // checkpoint broken.
            throw e
        } catch (_: Exception) {
            // Any other failure marks the checkpoint broken, which blocks every later post that
            // checks this flag.
            checkpointBroken.element = true
        }
    }
}
