/*
 * Maps a tool call to a refusal code before it runs, or to null when it may proceed. Any tool name
 * other than the two handled returns null.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.runtime.MirrorFailure
import com.rennolia.rivet.runtime.RuntimeController
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun ChatViewModel.toolCallFailureCode(
    call: AgentToolCall,
    runtime: RuntimeController,
): String? =
    when (call.name) {
        "run_command" -> try {
            // For run_command, the runtime's blocker code is used. A MirrorFailure becomes its own
            // code, and cancellation is rethrown. For start_preview, the result is process_limit
            // when managed processes cannot start another preview.
            runtime.commandBlocker()
        } catch (e: CancellationException) {
            throw e
        } catch (failure: MirrorFailure) {
            failure.code
        }
        "start_preview" ->
            if (!managedProcesses.canStartPreview()) "process_limit" else null
        else -> null
    }
