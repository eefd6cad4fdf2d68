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

/** A command's exit code, the last 10 KiB of each output and how its changes were synced back. */
internal fun AgentToolExecutor.commandResult(call: AgentToolCall, result: RuntimeCommandResult): AgentToolResult {
    val value = buildJsonObject {
        put("exit_code", result.exitCode)
        put("timed_out", result.timedOut)
        put("stdout", result.stdout.takeLast(10_240))
        put("stderr", result.stderr.takeLast(10_240))
        put("truncated", result.stdoutTruncated || result.stderrTruncated || maxOf(result.stdout.length, result.stderr.length) > 10_240)
        put("sync", result.sync.state.code)
        put("conflicts", buildJsonArray { result.sync.conflicts.take(50).forEach { add(it) } })
    }
    return success(call, value, if (result.timedOut) "Command timed out" else "Ran command, exit ${result.exitCode}")
}

/** git status with at most 200 changed paths. */
internal fun AgentToolExecutor.boundedGitStatus(status: RepositoryStatus): JsonObject = buildJsonObject {
    put("repository", status.repository)
    put("branch", status.branch)
    put("changes", buildJsonArray { status.changes.take(200).forEach { add("${it.status} ${it.path}") } })
    put("limited", status.changes.size > 200)
}

/** A diff with [text] in place of its own, [truncated] when it was cut. */
internal fun AgentToolExecutor.gitDiffValue(diff: RepositoryDiff, text: String, truncated: Boolean = false): JsonObject = buildJsonObject {
    put("repository", diff.repository)
    put("diff", text)
    put("truncated", truncated)
}
