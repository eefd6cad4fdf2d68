/*
 * Delegates to the session store's canSaveWithReserve check for these messages and this version.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage

internal suspend fun ChatViewModel.canSaveSession(
    messages: List<AgentMessage>,
    version: Int,
): Boolean = sessionStore.canSaveWithReserve(messages, version)
