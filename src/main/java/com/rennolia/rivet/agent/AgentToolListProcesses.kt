/*
 * Hands the process-listing body to the executor's execute wrapper, paired with the originating
 * call.
 */
package com.rennolia.rivet.agent

internal class AgentToolListProcesses(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult = executor.execute(call, AgentToolListProcessesBody(executor, call))
}
