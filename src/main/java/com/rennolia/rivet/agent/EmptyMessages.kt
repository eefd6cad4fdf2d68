/*
 * Suspending transform that discards the given messages and returns an empty list.
 */
package com.rennolia.rivet.agent

internal suspend fun emptyMessages(messages: List<AgentMessage>): List<AgentMessage> = emptyList()
