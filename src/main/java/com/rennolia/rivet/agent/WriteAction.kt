/*
 * Writes the supplied content to one workspace file with the caller's expected SHA-256 and returns
 * the resulting snapshot as the tool result.
 */
package com.rennolia.rivet.agent

class WriteAction(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
    private val path: String,
    private val args: AgentToolExecutor.WriteArgs,
) {
    suspend fun run(): AgentToolResult {
        val snapshot = executor.workspace.write(path, args.content, args.expectedSha256)
        return executor.snapshot(call, snapshot, "Edited  $path")
    }
}
