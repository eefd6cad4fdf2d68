/*
 * Runs one agent turn as a loop of model requests and tool rounds. Each pass adds context
 * messages, may replace the transcript with a prepared version, then streams a reply and appends
 * it. A reply without tool calls ends the run as Completed. Otherwise every call in the reply gets
 * exactly one result, and the results are collected into a single Tool message. A workspace change
 * or a non-empty failure state ends the run after that round.
 */
package com.rennolia.rivet.agent

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One agent turn: streams a reply, runs its tool calls, and loops until a reply has none (hooks: ChatViewModel). */
class AgentLoop internal constructor(
    private val stream: suspend (
        messages: List<AgentMessage>,
        tools: List<AgentToolDefinition>,
        onDelta: (String) -> Unit,
    ) -> AgentResponse,
    private val prepare: suspend (AgentToolCall) -> PreparedAgentTool,
    private val awaitApproval: suspend (AgentApprovalRequest) -> Boolean,
    private val describeApproval: suspend (AgentApprovalRequest) -> AgentApprovalRequest = ::passThroughApproval,
    private val approvedAt: suspend (List<AgentMessage>, Int) -> Boolean = ::alwaysApprovedAt,
    private val workspaceCurrent: suspend () -> Boolean = ::alwaysCurrent,
    private val contextUpdates: suspend (List<AgentMessage>) -> List<AgentMessage> = ::emptyMessages,
    private val prepareMessages: suspend (List<AgentMessage>, Boolean) -> List<AgentMessage> = ::passThroughMessages,
    private val blockCall: suspend (AgentToolCall) -> Any? = ::ignoredToolCall,
    private val beforeMutation: suspend () -> String? = noopNullAction,
    private val failureState: suspend () -> String = ::emptyText,
    private val afterToolRound: suspend () -> Unit = noopUnitAction,
) {

    suspend fun run(
        seed: List<AgentMessage>,
        tools: List<AgentToolDefinition>,
        onTextDelta: (String) -> Unit,
        onMessage: suspend (AgentMessage) -> Unit,
        autonomyMode: AutonomyMode,
        onToolLifecycle: (AgentToolLifecycle) -> Unit = {},
    ): AgentRunResult {
        // The transcript is a local mutable copy, so the caller's seed list is never changed; emit
        // both appends to it and reports the message through onMessage.
        val transcript = seed.toMutableList()
        var modelTurns = 0
        var toolCalls = 0
        val emit: suspend (AgentMessage) -> Unit = { message ->
            transcript.add(message)
            onMessage(message)
        }
        while (true) {
            // Context messages are added before the request and reported like any other message.
            contextUpdates(transcript.toList()).forEach { emit(it) }
            val prepared = prepareMessages(transcript.toList(), false)
            // When prepareMessages rewrites the transcript, the replacement is not passed to
            // onMessage; only the local transcript changes.
            if (prepared != transcript) {
                transcript.clear()
                transcript.addAll(prepared)
            }
            val response = stream(transcript.toList(), tools, onTextDelta)
            // Counts every reply, including the final one without calls. For example, a reply with
            // two calls followed by a plain reply ends with modelTurns 2 and toolCalls 2.
            modelTurns++
            emit(AgentMessage(AgentRole.Assistant, response.text, response.toolCalls, thinking = response.thinking))
            if (response.toolCalls.isEmpty()) {
                return AgentRunResult(transcript.toList(), AgentStopReason.Completed, modelTurns, toolCalls)
            }
            val results = mutableListOf<AgentToolResult>()
            var stop: AgentStopReason? = null
            // The index is the call's position within this reply; it is passed on to approvedAt.
            for ((index, call) in response.toolCalls.withIndex()) {
                // Once stopped, the remaining calls still get a result, so the transcript stays well formed.
                if (stop == null && !workspaceCurrent()) stop = AgentStopReason.WorkspaceChanged
                if (stop != null) {
                    results += errorResult(call, if (stop == AgentStopReason.WorkspaceChanged) "workspace_changed" else "not_run")
                    continue
                }
                val key = AgentToolLifecycle.keyFor(call.id)
                onToolLifecycle(AgentToolLifecycle(key, call.id, call.name, AgentToolLifecycle.Phase.Started))
                val result = runCall(call, index, autonomyMode, transcript)
                // Counts only calls that reached runCall; calls answered with workspace_changed or
                // not_run after a stop are not counted.
                toolCalls++
                onToolLifecycle(
                    AgentToolLifecycle(key, call.id, call.name, AgentToolLifecycle.Phase.Finished, result.summary),
                )
                results += result
                // Checked after each executed call, so a failure stops the rest of this reply's
                // calls, which then get not_run.
                if (failureState().isNotEmpty()) stop = AgentStopReason.RuntimeFailure
            }
            emit(AgentMessage(AgentRole.Tool, toolResults = results))
            afterToolRound()
            // The run returns only after the Tool message is emitted and afterToolRound has run,
            // so a stopped transcript ends with tool results rather than an unanswered call.
            stop?.let { return AgentRunResult(transcript.toList(), it, modelTurns, toolCalls) }
        }
    }

    /**
     * The checks run in this order: preparation failure, block, autonomy decision and user
     * approval, the approvedAt check on the transcript, and a checkpoint for effects that need
     * one. Execution happens only after all of them pass.
     */
    private suspend fun runCall(
        call: AgentToolCall,
        index: Int,
        autonomyMode: AutonomyMode,
        transcript: List<AgentMessage>,
    ): AgentToolResult {
        val tool = prepare(call)
        // A call that failed preparation returns its own prepared failure action, not errorResult,
        // and skips approval.
        if (tool.failure != null) return tool.execute()
        // Any non-null value from blockCall becomes the error code through toString.
        blockCall(call)?.let { return errorResult(call, it.toString()) }
        when (val decision = approvalDecision(autonomyMode, tool)) {
            is ApprovalDecision.Blocked -> return errorResult(call, "blocked", decision.reason)
            ApprovalDecision.AskUser -> {
                // A tool without its own approval request is shown with the tool name as its
                // title.
                val request = describeApproval(tool.approval ?: AgentApprovalRequest(call, call.name))
                if (!awaitApproval(request)) return errorResult(call, "denied_by_user")
            }
            ApprovalDecision.AutoAuthorize -> Unit
        }
        // This check applies to auto-authorized calls as well as approved ones.
        if (!approvedAt(transcript.toList(), index)) return errorResult(call, "not_approved")
        if (tool.effect.requiresCheckpoint) {
            // A non-null string from beforeMutation becomes the error code, and the tool does not
            // run.
            beforeMutation()?.let { return errorResult(call, it) }
        }
        return tool.execute()
    }

    /**
     * The content is a JSON object such as {"error":"blocked","reason":"..."}; reason is present
     * only when given.
     */
    private fun errorResult(call: AgentToolCall, code: String, reason: String? = null) = AgentToolResult(
        callId = call.id,
        name = call.name,
        content = buildJsonObject {
            put("error", code)
            if (reason != null) put("reason", reason)
        }.toString(),
        isError = true,
        summary = "Failed  ${call.name}",
    )
}
