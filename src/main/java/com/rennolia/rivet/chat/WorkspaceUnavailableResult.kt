/*
 * Builds the error result that runs when no tool executor exists, with a summary that names the
 * failed tool.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentToolResult

internal fun ChatViewModel.workspaceUnavailableResult(call: AgentToolCall) = AgentToolResult(
    callId = call.id,
    name = call.name,
    content = """{"error":"workspace_unavailable"}""",
    isError = true,
    summary = "Failed  ${call.name}",
)
