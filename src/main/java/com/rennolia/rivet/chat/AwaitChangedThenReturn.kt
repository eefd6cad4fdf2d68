/*
 * Cancels the change watcher and waits for it to finish, then returns the given run result
 * unchanged.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentRunResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

private suspend fun awaitChangedThenReturn(result: AgentRunResult, changed: Deferred<Unit>): AgentRunResult {
    changed.cancelAndJoin()
    return result
}
