/*
 * Returns the git status, passed through boundedGitStatus, failing with runtime_unavailable when
 * no source or status exists.
 */
package com.rennolia.rivet.agent

internal suspend fun AgentToolExecutor.prepareGitStatus(call: AgentToolCall): AgentToolResult {
    val source = gitStatus ?: throw AgentWorkspaceFailure("runtime_unavailable")
    val status = source() ?: throw AgentWorkspaceFailure("runtime_unavailable")
    return success(
        call = call,
        value = boundedGitStatus(status),
        summary = "Git status"
    )
}
