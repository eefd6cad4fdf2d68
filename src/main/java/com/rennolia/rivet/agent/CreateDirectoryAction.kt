/*
 * Builds a deferred action that creates a directory at path and reports the created entry on
 * success.
 */
package com.rennolia.rivet.agent

internal fun createDirectoryAction(
    executor: AgentToolExecutor,
    path: String,
    call: AgentToolCall,
): suspend () -> AgentToolResult = {
    val created = executor.workspace.createDirectory(path)
    executor.success(
        call,
        value = executor.entryValue(created, requestedPath = path),
        detail = "Created  ${created.path}",
    )
}
