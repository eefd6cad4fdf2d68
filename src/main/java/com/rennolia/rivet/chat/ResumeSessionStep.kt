/*
 * Resumes a session by selecting it by id in the store and returning the resulting AgentSession.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.storage.AgentSession
import com.rennolia.rivet.storage.CodingSessions

internal suspend fun resumeSessionStep(sessions: CodingSessions, sessionId: String): AgentSession =
    sessions.select(sessionId)
