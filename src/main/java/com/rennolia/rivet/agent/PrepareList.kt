/*
 * Lists the entries under a workspace path as JSON, giving each entry's name, path and type, plus
 * a size for files whose size is known.
 */
package com.rennolia.rivet.agent

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AgentToolExecutor.prepareList(
    path: String,
    call: AgentToolCall
): AgentToolResult {
    val entries = workspace.list(path)
    // Only the first 200 entries are kept; for example, 250 entries give 200 and limited set to
    // true.
    val limited = entries.take(200)
    val value = buildJsonObject {
        put("path", path)
        put("entries", buildJsonArray {
            limited.forEach { entry ->
                add(buildJsonObject {
                    // A path with no slash is used whole as the name.
                    put("name", entry.path.substringAfterLast('/'))
                    put("path", entry.path)
                    put("type", if (entry.directory) "directory" else "file")
                    if (!entry.directory) {
                        entry.size?.let { put("size", it) }
                    }
                })
            }
        })
        put("limited", entries.size > limited.size)
    }
    return success(
        call = call,
        value = value,
        summary = "Listed  ${path.ifEmpty { "." }}"
    )
}
