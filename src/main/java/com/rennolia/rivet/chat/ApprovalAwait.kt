/*
 * Suspends until the approval gate answers the request, then returns its yes-or-no decision
 * unchanged.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentApprovalGate
import com.rennolia.rivet.agent.AgentApprovalRequest

internal suspend fun ChatViewModel.awaitApproval(
    gate: AgentApprovalGate,
    request: AgentApprovalRequest,
): Boolean = gate.await(request)
