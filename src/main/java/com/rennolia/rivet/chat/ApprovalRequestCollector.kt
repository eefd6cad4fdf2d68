/*
 * Feeds each approval request a flow emits into the view model's UI state as the pending approval.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentApprovalRequest
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects pending approval requests into the UI state. */
internal class ApprovalRequestCollector(private val viewModel: ChatViewModel) :
    FlowCollector<AgentApprovalRequest> {
    override suspend fun emit(value: AgentApprovalRequest) {
        // A newer request replaces any approval still pending.
        viewModel._uiState.update { state -> state.copy(pendingApproval = value) }
    }
}
