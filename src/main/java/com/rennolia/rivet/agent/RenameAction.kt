/*
 * Builds a deferred action that renames path to the requested name with the approved stamp, then
 * reports the outcome as JSON.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.WorkspaceStructuralStamp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun renameAction(
    executor: AgentToolExecutor,
    path: String,
    args: AgentToolExecutor.RenameArgs,
    approved: WorkspaceStructuralStamp,
    call: AgentToolCall,
): suspend () -> AgentToolResult = {
    val renamed = executor.workspace.rename(path, args.newName, approved)
    val finalName = renamed.path.substringAfterLast('/')
    executor.success(
        call,
        value = buildJsonObject {
            put("source_path", path)
            put("path", renamed.path)
            // Taken from the returned path's last segment, not from args.
            put("new_name", finalName)
            // The requested name is echoed only when it differs from that final segment.
            if (finalName != args.newName) {
                put("requested_name", args.newName)
            }
            put("type", if (renamed.directory) "directory" else "file")
        },
        detail = "Renamed  ${renamed.path}",
    )
}
