/*
 * Runs one agent turn by handing the durable history and tools to the loop and routing its three
 * callbacks into the view model's UI state. Text deltas always accumulate in streamPreview but
 * reach the UI only when the ticket still matches the current generation and the PreviewWindow
 * allows a publish at that moment. Each completed message goes to handleAgentMessage together with
 * the shared Ref holders, so checkpoint flags set by one message carry over to the next. Tool
 * lifecycle events keep one latest entry per correlation key.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentLoop
import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentToolDefinition
import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.runtime.RuntimeController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.runLoop(
    loop: AgentLoop,
    durable: MutableList<AgentMessage>,
    tools: List<AgentToolDefinition>,
    autonomyMode: AutonomyMode,
    streamPreview: StringBuilder,
    ticket: Long,
    textWindow: PreviewWindow,
    reasoningPreview: StringBuilder,
    checkpointId: Ref.ObjectRef<String?>,
    mutationStartedSincePost: Ref.BooleanRef,
    workspaceId: Ref.ObjectRef<String?>,
    checkpointBroken: Ref.BooleanRef,
    runtime: RuntimeController,
    needsPostCheck: Ref.BooleanRef,
) = loop.run(
    seed = durable,
    tools = tools,
    onTextDelta = { delta ->
        streamPreview.append(delta)
        if (ticket == generation && delta.isNotEmpty() && textWindow.shouldPublish(System.nanoTime())) {
            // Because the builder keeps every delta even when publishing is skipped, the next
            // publish shows the full text so far; an empty delta never triggers a publish.
            val preview = streamPreview.toString()
            _uiState.update { it.copy(streamingText = preview) }
        }
    },
    onMessage = { message ->
        handleAgentMessage(
            ticket,
            durable,
            streamPreview,
            reasoningPreview,
            checkpointId,
            mutationStartedSincePost,
            workspaceId,
            checkpointBroken,
            runtime,
            needsPostCheck,
            message,
        )
    },
    autonomyMode = autonomyMode,
    onToolLifecycle = { event ->
        if (ticket == generation) {
            // An event with a known correlation key replaces the old entry and moves to the end,
            // so each key appears once; with 65 distinct keys, takeLast(64) drops the oldest.
            _uiState.update { committed ->
                committed.copy(
                    toolLifecycle = (committed.toolLifecycle
                        .filterNot { it.correlationKey == event.correlationKey } + event)
                        .takeLast(64),
                )
            }
        }
    },
)
