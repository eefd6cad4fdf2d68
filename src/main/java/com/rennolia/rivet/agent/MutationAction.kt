/*
 * Wraps an action so executor.execute runs it only after guardedAction's access re-check.
 */
package com.rennolia.rivet.agent

internal fun mutationAction(
    executor: AgentToolExecutor,
    call: AgentToolCall,
    action: suspend () -> AgentToolResult,
): suspend () -> AgentToolResult = {
    executor.execute(call, guardedAction(executor, action))
}
