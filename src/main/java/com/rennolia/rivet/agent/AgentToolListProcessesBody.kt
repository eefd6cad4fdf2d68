/*
 * Builds the process-listing result: the current workspace's active managed processes become JSON
 * objects in a "processes" array handed to executor.success.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.runtime.ManagedProcessKind

import java.util.Locale

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AgentToolListProcessesBody(
    private val executor: AgentToolExecutor,
    private val call: AgentToolCall,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult {
        val identity = executor.currentWorkspaceIdentity()
        // With no managedProcesses the ?. chain gives null and orEmpty turns it into an empty
        // list, so an empty array is returned.
        val active = executor.managedProcesses?.activeForWorkspace(identity).orEmpty()
        return executor.success(
            call,
            buildJsonObject {
                put(
                    "processes",
                    buildJsonArray {
                        active.forEach { process ->
                            add(
                                buildJsonObject {
                                    put("process_id", process.id)
                                    // Every kind except Preview is reported as command.
                                    put("type", if (process.kind == ManagedProcessKind.Preview) "preview" else "command")
                                    // Names are cut to 100 characters; a 250-character name keeps
                                    // its first 100.
                                    put("project", process.projectName.take(100))
                                    // Locale.ROOT keeps the lowercasing independent of the device
                                    // locale.
                                    put("status", process.status.name.lowercase(Locale.ROOT))
                                    process.url?.let { put("url", it) }
                                },
                            )
                        }
                    },
                )
            },
            "Listed active project operations",
        )
    }
}
