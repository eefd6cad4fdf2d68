/*
 * Builds a deferred action that moves path to destination with both approved stamps, then reports
 * the source, destination and resulting entry as JSON.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.WorkspaceStructuralStamp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun moveAction(
    executor: AgentToolExecutor,
    path: String,
    destination: String,
    approvedSource: WorkspaceStructuralStamp,
    approvedDestination: WorkspaceStructuralStamp,
    call: AgentToolCall,
): suspend () -> AgentToolResult = {
    val moved = executor.workspace.move(
        path,
        destination,
        approvedSource,
        approvedDestination,
    )
    executor.success(
        call,
        value = buildJsonObject {
            put("source_path", path)
            put("destination", destination)
            // Taken from the workspace's result, so it need not match the requested destination.
            put("path", moved.path)
            put("type", if (moved.directory) "directory" else "file")
        },
        detail = "Moved  ${moved.path}",
    )
}
