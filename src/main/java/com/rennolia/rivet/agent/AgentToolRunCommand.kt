/*
 * Hands a command-running body, carrying the parsed arguments and working directory, to the
 * executor's execute wrapper with its call.
 */
package com.rennolia.rivet.agent

internal class AgentToolRunCommand(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
    private val args: AgentToolExecutor.CommandArgs,
    private val cwd: String,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult = executor.execute(call, AgentToolRunCommandBody(executor, args, cwd, call))
}
