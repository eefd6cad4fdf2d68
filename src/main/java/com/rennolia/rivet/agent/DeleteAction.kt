/*
 * Builds a deferred action that deletes path using the approved stamp, then reports success with a
 * small JSON record.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.WorkspaceStructuralStamp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun deleteAction(
    executor: AgentToolExecutor,
    path: String,
    approved: WorkspaceStructuralStamp,
    call: AgentToolCall,
): suspend () -> AgentToolResult = {
    executor.workspace.delete(path, approved)
    executor.success(
        call,
        value = buildJsonObject {
            // Records the requested path, since the delete call returns nothing used here.
            put("path", path)
            put("deleted", true)
        },
        detail = "Deleted  $path",
    )
}
