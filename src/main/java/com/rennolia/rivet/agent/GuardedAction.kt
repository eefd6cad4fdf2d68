package com.rennolia.rivet.agent

// Re-checks the storage access grant before running the wrapped action.
internal fun guardedAction(
    executor: AgentToolExecutor,
    action: suspend () -> AgentToolResult,
): suspend () -> AgentToolResult = {
    executor.requireSafCurrent()
    action()
}
