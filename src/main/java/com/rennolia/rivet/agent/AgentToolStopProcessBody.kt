/*
 * Stops one managed process and reports it as stopping, or throws process_unavailable.
 */
package com.rennolia.rivet.agent

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AgentToolStopProcessBody(
    private val executor: AgentToolExecutor,
    private val identity: String,
    private val args: AgentToolExecutor.StopProcessArgs,
    private val call: AgentToolCall,
) : suspend () -> AgentToolResult {
    override suspend operator fun invoke(): AgentToolResult {
        // Only stop processes belonging to the workspace the request was made for.
        if (executor.currentWorkspaceIdentity() != identity || executor.managedProcesses?.stop(args.processId, identity) != true) {
            // The || short-circuits, so stop is never attempted when the identity differs; a null
            // managedProcesses or a false stop also lands here.
            throw AgentWorkspaceFailure("process_unavailable")
        }
        return executor.success(
            call,
            buildJsonObject {
                put("process_id", args.processId)
                // stopping is set true only after stop returned true for this id and identity.
                put("stopping", true)
            },
            "Stopped project operation",
        )
    }
}
