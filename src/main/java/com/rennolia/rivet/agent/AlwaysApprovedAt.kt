/*
 * Suspending predicate that approves every call, whatever the messages and callIndex given.
 */
package com.rennolia.rivet.agent

internal suspend fun alwaysApprovedAt(
    messages: List<AgentMessage>,
    callIndex: Int,
): Boolean = true
