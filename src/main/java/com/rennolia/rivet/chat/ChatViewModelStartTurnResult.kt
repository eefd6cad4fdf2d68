/*
 * Runs the agent loop and a workspace-change watcher side by side and always returns the loop's
 * result. If the loop finishes first, the watcher is cancelled. If the watcher reports a workspace
 * id first, the commit hook runs before the code waits for the loop.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRunResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

internal suspend fun ChatViewModel.startTurnResult(
    runLoop: suspend () -> AgentRunResult,
    workspaceId: Ref.ObjectRef<String?>,
    durable: MutableList<AgentMessage>,
): AgentRunResult = coroutineScope {
    val running = async { runLoop() }
    val changed = async { watchWorkspaceChanges(workspaceId) }
    select<AgentRunResult> {
        running.onAwait { result ->
            changed.cancel()
            result
        }
        changed.onAwait { event ->
            when (event.workspaceId) {
                // After select picks the watcher, it does not start watching again, so later
                // changes in this turn go unseen.
                null -> running.await()
                else -> {
                    onWorkspaceEligibleForCommit(event.workspaceId, durable)
                    running.await()
                }
            }
        }
    }
}
