package com.rennolia.rivet.agent

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Who wrote a message. Context carries project context and is projected before it is sent. */
@Serializable
enum class AgentRole { User, Assistant, Tool, Context }

/** A tool call the model asked for; [argumentsJson] is the raw JSON object text. */
@Serializable
data class AgentToolCall(
    val id: String,
    val name: String,
    val argumentsJson: String,
) {
    val arguments: String get() = argumentsJson
}

/** The outcome of one tool call; [summary] is the short line shown in the chat. */
@Serializable
data class AgentToolResult(
    val callId: String,
    val name: String,
    val content: String,
    val isError: Boolean = false,
    val summary: String = "",
)

/** One transcript entry: user text, an assistant reply with its tool calls, or tool results. */
@Serializable
data class AgentMessage(
    val role: AgentRole,
    val text: String = "",
    val toolCalls: List<AgentToolCall> = emptyList(),
    val toolResults: List<AgentToolResult> = emptyList(),
    /** Signed thinking the provider needs back with this reply (Anthropic, Gemini). */
    val thinking: List<AgentThinking> = emptyList(),
)

/** Thinking kept for the next request: Anthropic's signed/redacted block or a Gemini call's signature. */
@Serializable
data class AgentThinking(
    val text: String = "",
    val signature: String = "",
    val redacted: Boolean = false,
    val callId: String? = null,
)

/** Token counts of a request; null where the provider did not report a count. */
@Serializable
data class AgentUsage(
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val cacheReadTokens: Long? = null,
    val reasoningTokens: Long? = null,
    val totalTokens: Long? = null,
    val cacheCreationTokens: Long? = null,
)

/** One streamed model reply, folded. */
data class AgentResponse(
    val text: String,
    val toolCalls: List<AgentToolCall> = emptyList(),
    val usage: AgentUsage? = null,
    val thinking: List<AgentThinking> = emptyList(),
)

/** A tool offered to the model; [parameters] is its JSON schema. */
data class AgentToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)

/** The transcript in provider roles: Context becomes user text, blank Context is dropped. */
fun modelMessages(messages: List<AgentMessage>): List<AgentMessage> = messages.mapNotNull { message ->
    when (message.role) {
        AgentRole.Context -> message.text.takeIf { it.isNotBlank() }?.let { AgentMessage(AgentRole.User, it) }
        else -> message
    }
}

/** A tool's progress, keyed per call so a later event replaces the earlier one in the UI. */
data class AgentToolLifecycle(
    val correlationKey: String,
    val callId: String,
    val name: String,
    val phase: Phase,
    val detail: String = "",
) {
    enum class Phase { Started, Finished }

    companion object {
        fun keyFor(callId: String): String = "tool:$callId"
    }
}

/** Why a run ended. */
enum class AgentStopReason { Completed, WorkspaceChanged, RuntimeFailure }

/** A finished run: the transcript, why it stopped, the model turns and tool calls it made. */
data class AgentRunResult(
    val messages: List<AgentMessage>,
    val stopReason: AgentStopReason,
    val modelTurns: Int,
    val toolCalls: Int,
)

/** A tool call waiting for the user's approval; [detail] says what it will change. */
data class AgentApprovalRequest(
    val call: AgentToolCall,
    val title: String,
    val detail: String = "",
    val destructive: Boolean = false,
)

/** Hands approval requests to the UI ([requests]); the agent waits until [resolve] (or [cancel] denies). */
class AgentApprovalGate {
    private val _requests = MutableSharedFlow<AgentApprovalRequest>(replay = 1, extraBufferCapacity = 16)
    @Volatile
    private var pending: CompletableDeferred<Boolean>? = null

    val requests: Flow<AgentApprovalRequest> = _requests.asSharedFlow()

    /** Suspends until the request is approved (true) or denied/cancelled (false). */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun await(request: AgentApprovalRequest): Boolean {
        val answer = CompletableDeferred<Boolean>()
        synchronized(this) {
            pending?.complete(false)
            pending = answer
        }
        _requests.emit(request)
        return try {
            answer.await()
        } finally {
            synchronized(this) {
                if (pending === answer) {
                    pending = null
                    _requests.resetReplayCache()
                }
            }
        }
    }

    fun resolve(approved: Boolean) {
        pending?.complete(approved)
    }

    fun cancel() {
        pending?.complete(false)
    }
}
