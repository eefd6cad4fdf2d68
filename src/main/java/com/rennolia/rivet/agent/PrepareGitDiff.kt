/*
 * Returns the git diff for an optional path, shrinking the diff text until the JSON result fits a
 * byte limit.
 */
package com.rennolia.rivet.agent

internal suspend fun AgentToolExecutor.prepareGitDiff(
    path: String?,
    call: AgentToolCall
): AgentToolResult {
    val source = gitDiff ?: throw AgentWorkspaceFailure("runtime_unavailable")
    val diff = source(path) ?: throw AgentWorkspaceFailure("runtime_unavailable")
    var text = diff.text
    var value = gitDiffValue(diff, text)
    while (true) {
        // The limit is 24,576 UTF-8 bytes of the whole JSON value; each shrunken value is rebuilt
        // with the third argument true.
        if (value.toString().encodeToByteArray().size <= 24 * 1024) {
            return success(call, value, "Git diff")
        }
        // Halve the diff text without leaving a dangling high surrogate at the cut
        val next = text.take(text.length / 2)
        text = next.dropLastWhile { it.isHighSurrogate() }
        value = gitDiffValue(diff, text, true)
    }
}
