package com.rennolia.rivet.agent

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs one agent turn: streams a model reply, runs the tool calls it asks for, and loops until
 * the model answers without tool calls.
 *
 * How the view model builds it (only [stream], [prepare] and [awaitApproval] are required):
 * ```
 * AgentLoop(
 *     stream = { messages, tools, onDelta -> streamTurn(context, lastSystem, client, ticket, streamPreview,
 *         sessionId, turnId, snapshot, reasoningPreview, messages, tools, onDelta) },
 *     prepare = { call -> prepareToolCall(call, executor, project, observedPaths, instructions, workspaceId, durable) },
 *     awaitApproval = { request -> awaitApproval(approvals, request) },
 *     describeApproval = { request -> describeApprovalRequest(request, executor) },
 *     workspaceCurrent = { workspaceIdentityMatches(workspaceId) },
 *     contextUpdates = { messages -> projectUpdates(messages, project, workspaceId, instructions, observedPaths) },
 *     prepareMessages = { messages, force -> syncDurableMessages(context, durable, messages, force) },
 *     blockCall = { call -> toolCallFailureCode(call, runtime) },
 *     beforeMutation = { checkpointGuard(workspaceId, checkpointBroken, checkpointId, runtime, needsPostCheck, mutationStartedSincePost) },
 *     failureState = { agentFailureStateOf(runtime).orEmpty() },
 * ).run(seed = durable, tools = tools, onTextDelta = ..., onMessage = ..., autonomyMode = mode, onToolLifecycle = ...)
 * ```
 * Hooks:
 * - [stream] streams one model request for the transcript so far; text deltas go to its third argument.
 * - [prepare] turns a tool call into a [PreparedAgentTool]; a prepared failure runs as is (its execute yields the error).
 * - [awaitApproval] asks the user; false denies the call.
 * - [describeApproval] completes a request before it is shown.
 * - [approvedAt] (transcript, index of the call in the last assistant message) is a further check after the
 *   autonomy rule and the user's answer; false fails the call with `not_approved`.
 * - [workspaceCurrent] is checked before each tool call; false ends the run with [AgentStopReason.WorkspaceChanged].
 * - [contextUpdates] returns Context messages to add before each model request.
 * - [prepareMessages] (transcript, force = false) may compact the transcript before each model request.
 * - [blockCall] a non-null result (a failure code) fails the call without running it.
 * - [beforeMutation] runs before a call whose effect needs a checkpoint; a non-null code fails the call.
 * - [failureState] is read after each tool call; non-empty text ends the run with [AgentStopReason.RuntimeFailure].
 * - [afterToolRound] runs after each round's tool message.
 */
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
    private val workspaceCurrent: suspend () -> Boolean = ::alwaysApproved,
    private val contextUpdates: suspend (List<AgentMessage>) -> List<AgentMessage> = ::emptyMessages,
    private val prepareMessages: suspend (List<AgentMessage>, Boolean) -> List<AgentMessage> = ::passThroughMessages,
    private val blockCall: suspend (AgentToolCall) -> Any? = ::ignoredToolCall,
    private val beforeMutation: suspend () -> String? = noopNullAction,
    private val failureState: suspend () -> String = ::emptyText,
    private val afterToolRound: suspend () -> Unit = noopUnitAction,
) {

    /**
     * Runs from [seed] until a reply without tool calls (or a stop). Every new message goes to
     * [onMessage] as soon as it is complete; the result holds the whole transcript.
     */
    suspend fun run(
        seed: List<AgentMessage>,
        tools: List<AgentToolDefinition>,
        onTextDelta: (String) -> Unit,
        onMessage: suspend (AgentMessage) -> Unit,
        autonomyMode: AutonomyMode,
        onToolLifecycle: (AgentToolLifecycle) -> Unit = {},
    ): AgentRunResult {
        val transcript = seed.toMutableList()
        var modelTurns = 0
        var toolCalls = 0
        val emit: suspend (AgentMessage) -> Unit = { message ->
            transcript.add(message)
            onMessage(message)
        }
        while (true) {
            contextUpdates(transcript.toList()).forEach { emit(it) }
            val prepared = prepareMessages(transcript.toList(), false)
            if (prepared != transcript) {
                transcript.clear()
                transcript.addAll(prepared)
            }
            val response = stream(transcript.toList(), tools, onTextDelta)
            modelTurns++
            emit(AgentMessage(AgentRole.Assistant, response.text, response.toolCalls, thinking = response.thinking))
            if (response.toolCalls.isEmpty()) {
                return AgentRunResult(transcript.toList(), AgentStopReason.Completed, modelTurns, toolCalls)
            }
            val results = mutableListOf<AgentToolResult>()
            var stop: AgentStopReason? = null
            for ((index, call) in response.toolCalls.withIndex()) {
                // Once stopped, the remaining calls still get a result so the transcript stays
                // well formed for the next request.
                if (stop == null && !workspaceCurrent()) stop = AgentStopReason.WorkspaceChanged
                if (stop != null) {
                    results += errorResult(call, if (stop == AgentStopReason.WorkspaceChanged) "workspace_changed" else "not_run")
                    continue
                }
                val key = AgentToolLifecycle.keyFor(call.id)
                onToolLifecycle(AgentToolLifecycle(key, call.id, call.name, AgentToolLifecycle.Phase.Started))
                val result = runCall(call, index, autonomyMode, transcript)
                toolCalls++
                onToolLifecycle(
                    AgentToolLifecycle(key, call.id, call.name, AgentToolLifecycle.Phase.Finished, result.summary),
                )
                results += result
                if (failureState().isNotEmpty()) stop = AgentStopReason.RuntimeFailure
            }
            emit(AgentMessage(AgentRole.Tool, toolResults = results))
            afterToolRound()
            stop?.let { return AgentRunResult(transcript.toList(), it, modelTurns, toolCalls) }
        }
    }

    private suspend fun runCall(
        call: AgentToolCall,
        index: Int,
        autonomyMode: AutonomyMode,
        transcript: List<AgentMessage>,
    ): AgentToolResult {
        val tool = prepare(call)
        // A prepared failure carries its own error result.
        if (tool.failure != null) return tool.execute()
        blockCall(call)?.let { return errorResult(call, it.toString()) }
        when (val decision = approvalDecision(autonomyMode, tool)) {
            is ApprovalDecision.Blocked -> return errorResult(call, "blocked", decision.reason)
            ApprovalDecision.AskUser -> {
                val request = describeApproval(tool.approval ?: AgentApprovalRequest(call, call.name))
                if (!awaitApproval(request)) return errorResult(call, "denied_by_user")
            }
            ApprovalDecision.AutoAuthorize -> Unit
        }
        if (!approvedAt(transcript.toList(), index)) return errorResult(call, "not_approved")
        if (tool.effect.requiresCheckpoint) {
            beforeMutation()?.let { return errorResult(call, it) }
        }
        return tool.execute()
    }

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
