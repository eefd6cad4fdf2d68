/*
 * Delegates to CodingSessions.select with the given queued session string.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.storage.CodingSessions

suspend fun CodingSessions.selectSession(queued: String) = select(queued)
