/*
 * Outcomes of an approval check: authorize automatically, ask the user, or block with a reason.
 */
package com.rennolia.rivet.agent

sealed interface ApprovalDecision {
    data object AutoAuthorize : ApprovalDecision
    data object AskUser : ApprovalDecision
    data class Blocked(val reason: String) : ApprovalDecision
}
