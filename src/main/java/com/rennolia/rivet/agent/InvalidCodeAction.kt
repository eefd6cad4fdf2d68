/*
 * Builds a deferred action that only reports a failure carrying the given code.
 */
package com.rennolia.rivet.agent

internal fun invalidCodeAction(
    executor: AgentToolExecutor,
    call: AgentToolCall,
    code: String,
): suspend () -> AgentToolResult = {
    executor.failure(call, code)
}
