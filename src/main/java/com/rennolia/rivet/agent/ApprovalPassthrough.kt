/*
 * Suspending approval step that returns the same request object it receives, unchanged.
 */
package com.rennolia.rivet.agent

internal suspend fun passThroughApproval(request: AgentApprovalRequest): AgentApprovalRequest = request
