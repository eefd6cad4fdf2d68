/*
 * Executes the command through the executor's runCommand hook and converts its outcome with
 * commandResult.
 */
package com.rennolia.rivet.agent

internal class AgentToolRunCommandBody(
    private val executor: AgentToolExecutor,
    private val args: AgentToolExecutor.CommandArgs,
    private val cwd: String,
    private val call: AgentToolCall,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult {
        // If runCommand is null, the elvis branch throws AgentWorkspaceFailure with
        // runtime_unavailable.
        val result = executor.runCommand?.invoke(args.command, cwd, args.timeoutMs)
            ?: throw AgentWorkspaceFailure("runtime_unavailable")
        return executor.commandResult(call, result)
    }
}
