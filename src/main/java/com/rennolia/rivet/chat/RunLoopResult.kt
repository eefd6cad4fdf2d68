/*
 * Runs the supplied loop and returns its result directly, adding no handling.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentRunResult

private suspend fun runLoopResult(runLoop: suspend () -> AgentRunResult): AgentRunResult =
    runLoop()
