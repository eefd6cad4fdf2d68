/*
 * Runs a supplied read-only tool body inside executor.execute, and only after requireSafCurrent
 * returns without throwing.
 */
package com.rennolia.rivet.agent

class ReadOnlyAction(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
    private val action: suspend () -> AgentToolResult,
) {
    suspend fun run(): AgentToolResult {
        return executor.execute(call) {
            executor.requireSafCurrent()
            action()
        }
    }
}
