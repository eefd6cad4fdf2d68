/*
 * Reads a window of a file at the requested offset, shrinking it until the serialized JSON result
 * fits within 24 KiB.
 */
package com.rennolia.rivet.agent


class ReadRegionAction(
    private val executor: AgentToolExecutor,
    private val path: String,
    private val args: AgentToolExecutor.ReadArgs,
    private val call: AgentToolCall,
) {
    suspend fun run(): AgentToolResult {
        val requested = 8 * 1024
        var region = executor.workspace.readRegion(path, args.offset, requested)
        // Fails with invalid_offset when the returned region does not start at the requested
        // offset, or when the offset exceeds region.size.
        if (args.offset > region.size || region.start != args.offset) throw AgentWorkspaceFailure("invalid_offset")
        var value = executor.readRegionValue(path, region)
        var maxBytes = requested
        // Halve the requested length until the serialized result fits the output limit.
        while (value.toString().toByteArray(Charsets.UTF_8).size > 24 * 1024 && maxBytes > 1) {
            maxBytes /= 2
            region = executor.workspace.readRegion(path, args.offset, maxBytes)
            if (region.start != args.offset) throw AgentWorkspaceFailure("invalid_offset")
            value = executor.readRegionValue(path, region)
        }
        // This throws only when even the 1-byte read still serializes above 24 KiB.
        if (value.toString().toByteArray(Charsets.UTF_8).size > 24 * 1024) throw AgentWorkspaceFailure("output_limit")
        return executor.success(call, value, "Read  $path")
    }
}
