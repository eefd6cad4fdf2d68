/*
 * Uses the executor's describeDestructive result, and falls back to the unchanged request when the
 * executor or that result is null.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentApprovalRequest
import com.rennolia.rivet.agent.AgentToolExecutor

internal suspend fun ChatViewModel.describeApprovalRequest(
    request: AgentApprovalRequest,
    executor: AgentToolExecutor?,
): AgentApprovalRequest = executor?.describeDestructive(request) ?: request
