/*
 * Applies a list of text edits to one workspace file, passing along the caller's expected SHA-256,
 * and turns the returned snapshot into the tool result.
 */
package com.rennolia.rivet.agent

class PatchAction(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
    private val path: String,
    private val args: AgentToolExecutor.PatchArgs,
    private val edits: List<AgentTextEdit>,
) {
    suspend fun run(): AgentToolResult {
        val snapshot = executor.workspace.patch(path, args.expectedSha256, edits)
        return executor.snapshot(call, snapshot, "Edited  $path")
    }
}
