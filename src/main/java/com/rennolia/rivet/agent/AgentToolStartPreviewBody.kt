/*
 * Launches a preview through the executor's startPreview hook and reports the launch's process id,
 * url and entry as a success result.
 */
package com.rennolia.rivet.agent

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AgentToolStartPreviewBody(
    private val executor: AgentToolExecutor,
    private val root: String,
    private val entry: String,
    private val call: AgentToolCall,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult {
        // A null startPreview hook is reported as a runtime_unavailable failure.
        val launch = executor.startPreview?.invoke(root, entry)
            ?: throw AgentWorkspaceFailure("runtime_unavailable")
        return executor.success(
            call,
            buildJsonObject {
                put("process_id", launch.processId)
                put("url", launch.url)
                put("entry", launch.entry)
                // state is a fixed "running" value, not read from the launch.
                put("state", "running")
            },
            "Started preview  ${launch.entry}",
        )
    }
}
