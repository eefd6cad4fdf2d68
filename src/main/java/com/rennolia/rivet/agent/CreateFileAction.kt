/*
 * Creates a workspace file for a tool call and returns its snapshot as JSON, including each
 * optional field only when the snapshot has it.
 */
package com.rennolia.rivet.agent

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CreateFileAction(
    private val executor: AgentToolExecutor,
    private val path: String,
    private val call: AgentToolCall,
) {
    suspend fun run(): AgentToolResult {
        val snapshot = executor.workspace.createFile(path)
        val value = buildJsonObject {
            put("path", snapshot.path)
            // requested_path is added only when the workspace stored the file under a path
            // different from the one asked for.
            if (snapshot.path != path) put("requested_path", path)
            snapshot.sha256?.let { put("sha256", it) }
            snapshot.size?.let { put("size", it) }
            snapshot.inspectionError?.let { put("inspection_error", it) }
        }
        return executor.success(call, value, "Created  ${snapshot.path}")
    }
}
