/*
 * Stops an agent run after a workspace change. Pending approvals are cancelled first, then the
 * running job is cancelled and awaited. A WorkspaceChanged result is returned, built from a copy
 * of the durable messages.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRunResult
import com.rennolia.rivet.agent.AgentStopReason
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

private suspend fun stopForWorkspaceChange(
    model: ChatViewModel,
    running: Deferred<AgentRunResult>,
    durable: List<AgentMessage>,
): AgentRunResult {
    model.approvals.cancel()
    running.cancelAndJoin()
    return AgentRunResult(durable.toList(), AgentStopReason.WorkspaceChanged, 0, 0)
}
