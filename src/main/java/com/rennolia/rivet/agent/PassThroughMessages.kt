package com.rennolia.rivet.agent

/**
 * Returns the given list itself, and force has no effect on the result.
 */
internal suspend fun passThroughMessages(
    messages: List<AgentMessage>,
    force: Boolean,
): List<AgentMessage> = messages
