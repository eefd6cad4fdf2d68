package com.rennolia.rivet.agent

/**
 * Returns the given list itself, and includeToolFound has no effect on the result.
 */
internal suspend fun passThroughMessages(
    messages: List<AgentMessage>,
    includeToolFound: Boolean,
): List<AgentMessage> = messages
