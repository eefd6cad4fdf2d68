/*
 * Builds an error result for a tool call that tells the model project instructions were just
 * loaded and must be reviewed before it retries.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentToolResult

internal fun ChatViewModel.instructionsLoadedResult(call: AgentToolCall) = AgentToolResult(
    callId = call.id,
    name = call.name,
    content = """{"error":"project_instructions_loaded","required_action":"Review applicable AGENTS.md instructions, then retry."}""",
    isError = true,
    summary = "Project instructions loaded",
)
