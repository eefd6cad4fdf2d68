/*
 * Wraps a stop request, bound to the workspace identity it was made for, as a body run through the
 * executor's execute wrapper.
 */
package com.rennolia.rivet.agent

internal class AgentToolStopProcess(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
    private val identity: String,
    private val args: AgentToolExecutor.StopProcessArgs,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult = executor.execute(call, AgentToolStopProcessBody(executor, identity, args, call))
}
