package com.rennolia.rivet.agent

import com.rennolia.rivet.runtime.RepositoryDiff
import com.rennolia.rivet.runtime.RepositoryStatus
import com.rennolia.rivet.runtime.RuntimeCommandResult
import com.rennolia.rivet.runtime.code
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Output kept per stream in a command's result, in characters. */
private const val OUTPUT_CHARS = 10 * 1024

/** Changed paths listed in a git status result. */
private const val STATUS_ENTRIES = 200

/** A command's exit code, the tail of its output and how its changes were synced back. */
internal fun AgentToolExecutor.commandResult(call: AgentToolCall, result: RuntimeCommandResult): AgentToolResult {
    val value = buildJsonObject {
        put("exit_code", result.exitCode)
        put("timed_out", result.timedOut)
        put("stdout", result.stdout.takeLast(OUTPUT_CHARS))
        put("stderr", result.stderr.takeLast(OUTPUT_CHARS))
        put("stdout_truncated", result.stdoutTruncated || result.stdout.length > OUTPUT_CHARS)
        put("stderr_truncated", result.stderrTruncated || result.stderr.length > OUTPUT_CHARS)
        put("sync", result.sync.state.code)
        if (result.sync.conflicts.isNotEmpty()) put("conflicts", buildJsonArray { result.sync.conflicts.take(50).forEach { add(it) } })
        if (result.sync.skipped.isNotEmpty()) put("skipped", buildJsonArray { result.sync.skipped.take(50).forEach { add(it) } })
    }
    val summary = if (result.timedOut) "Command timed out" else "Ran command, exit ${result.exitCode}"
    return success(call, value, summary)
}

/** git status with at most 200 changed paths. */
internal fun AgentToolExecutor.boundedGitStatus(status: RepositoryStatus): JsonObject = buildJsonObject {
    put("repository", status.repository)
    status.branch?.let { put("branch", it) }
    put("changes", buildJsonArray {
        status.changes.take(STATUS_ENTRIES).forEach { change ->
            add(buildJsonObject {
                put("path", change.path)
                put("status", change.status)
            })
        }
    })
    put("limited", status.changes.size > STATUS_ENTRIES)
}

/** A diff with [text] in place of its own, marked [truncated] when it was cut. */
internal fun AgentToolExecutor.gitDiffValue(diff: RepositoryDiff, text: String, truncated: Boolean = false): JsonObject = buildJsonObject {
    put("repository", diff.repository)
    diff.path?.let { put("path", it) }
    put("diff", text)
    put("truncated", truncated)
}
