/*
 * Talks to OpenAI-style chat completions servers. streamAgent builds a request body with
 * chatCompletionsBody and posts it as SSE. It feeds each event payload in order to one
 * ChatCompletionsStream, which accumulates content, reasoning callbacks, tool-call fragments,
 * usage, the finish reason or an error. After the post ends, response() assembles the tool calls
 * and returns an AgentResponse or throws. The provider type chooses the field names used for
 * reasoning effort and the output limit.
 */
package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentUsage
import com.rennolia.rivet.agent.modelMessages
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Client for OpenAI, OpenRouter and OpenAI-compatible servers: streamed chat completions, `/models`. */
class OpenAiCompatibleClient(
    private val config: ProviderConfig,
    private val apiKey: String,
) : ProviderClient {

    /**
     * Reads the "data" array and takes each entry's "id", using "name" as the display key.
     */
    override suspend fun listModels(): List<ModelInfo> =
        fetchModels(base(Endpoints.openAiModels(config.baseUrl))) { parseModelList(it, "data", "name") { item -> item["id"]?.str() } }

    override suspend fun testConnection(): TestResult = testByModels { listModels() }

    override suspend fun streamAgent(
        request: AgentRequest,
        onReasoning: (String) -> Unit,
        onDelta: (String) -> Unit,
    ): AgentResponse {
        val stream = ChatCompletionsStream(onReasoning, onDelta)
        // The response is read only after the stream finishes, so an error recorded by accept is
        // thrown here.
        postSse(base(Endpoints.openAiChatCompletions(config.baseUrl)), chatCompletionsBody(config, request), stream::accept)
        return stream.response()
    }

    private fun base(url: String) = requestBuilder(url).apply {
        // A blank key sends no Authorization header at all.
        if (apiKey.isNotBlank()) header("Authorization", "Bearer $apiKey")
    }.configuredHeaders(config)
}

internal fun chatCompletionsBody(config: ProviderConfig, request: AgentRequest): JsonObject = buildJsonObject {
    put("model", request.model)
    put("stream", true)
    // Asks the server to send token usage in the stream, which accept reads from the "usage"
    // field.
    put("stream_options", buildJsonObject { put("include_usage", true) })
    put("messages", buildJsonArray {
        // A non-empty system prompt becomes the first message, with role system.
        if (request.system.isNotEmpty()) add(buildJsonObject { put("role", "system"); put("content", request.system) })
        for (message in modelMessages(request.messages)) chatCompletionsMessages(message).forEach { add(it) }
    })
    if (request.tools.isNotEmpty()) put("tools", buildJsonArray {
        for (tool in request.tools) add(buildJsonObject {
            put("type", "function")
            put("function", toolJson(tool, "parameters"))
        })
    })
    // Default sends no effort field. OpenRouter nests it as reasoning.effort; the other types use
    // top-level reasoning_effort.
    if (request.reasoning != ReasoningLevel.Default) {
        if (config.type == ProviderType.OpenRouter) {
            put("reasoning", buildJsonObject { put("effort", request.reasoning.wireName) })
        } else {
            put("reasoning_effort", request.reasoning.wireName)
        }
    }
    resolvedManualMaxOutputTokens(config, request.model)?.let {
        // Only the OpenAi type uses max_completion_tokens; OpenRouter and compatible servers get
        // max_tokens.
        put(if (config.type == ProviderType.OpenAi) "max_completion_tokens" else "max_tokens", it)
    }
}

/**
 * An assistant turn is one message carrying its text and all tool calls, while each tool result
 * becomes its own "tool" message.
 */
private fun chatCompletionsMessages(message: AgentMessage): List<JsonObject> = when (message.role) {
    AgentRole.Context -> throw ProviderError.InvalidResponse("unprojected internal context")
    AgentRole.User -> listOf(buildJsonObject { put("role", "user"); put("content", message.text) })
    AgentRole.Assistant -> listOf(buildJsonObject {
        put("role", "assistant")
        put("content", message.text)
        if (message.toolCalls.isNotEmpty()) put("tool_calls", buildJsonArray {
            for (call in message.toolCalls) add(buildJsonObject {
                put("id", call.id)
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", call.name)
                    // Blank arguments are sent as "{}" so the arguments field always holds JSON.
                    put("arguments", call.argumentsJson.ifBlank { "{}" })
                })
            })
        })
    })
    AgentRole.Tool -> message.toolResults.map { result ->
        buildJsonObject {
            put("role", "tool")
            put("tool_call_id", result.callId)
            put("content", result.content)
        }
    }
}

/** Folds chat completions stream chunks into one [AgentResponse]. */
internal class ChatCompletionsStream(
    private val onReasoning: (String) -> Unit = {},
    private val onDelta: (String) -> Unit,
) {
    private val text = StringBuilder()
    // Sorted by stream index, so calls come out in index order whatever order their fragments
    // arrive in.
    private val toolCalls = sortedMapOf<Int, PendingCall>()
    private var finishReason: String? = null
    private var terminalError: ProviderError? = null
    private var usage: AgentUsage? = null

    // Holds the pieces of one tool call until the stream ends. Arguments arrive as string
    // fragments that are appended.
    private class PendingCall(var id: String? = null, var name: String? = null, val arguments: StringBuilder = StringBuilder())

    fun accept(payload: String) {
        val event = parseJsonObject(payload) ?: throw ProviderError.InvalidResponse("invalid stream event")
        event["error"]?.let { error ->
            val detail = error.obj()?.get("message")?.str() ?: error.str() ?: "stream error"
            val code = error.obj()?.get("code")?.let { it.str() ?: it.toString() }
            terminalError = providerMessage(detail, code)
            return
        }
        event["usage"]?.obj()?.let { usage = chatCompletionsUsage(it) }
        val choice = event["choices"]?.arr()?.firstOrNull()?.obj() ?: return
        val delta = choice["delta"]?.obj()
        if (delta != null) {
            (delta["reasoning_content"]?.str() ?: delta["reasoning"]?.str())
                ?.takeIf { it.isNotEmpty() }?.let(onReasoning)
            delta["content"]?.str()?.takeIf { it.isNotEmpty() }?.let {
                text.append(it)
                onDelta(it)
            }
            delta["tool_calls"]?.arr()?.forEachIndexed { position, element ->
                val item = element.obj() ?: return@forEachIndexed
                // Fragments are matched by their "index", or by position in this chunk when it is
                // missing. For example, a first chunk for index 0 brings the id and name, and
                // later index-0 chunks add argument pieces.
                val call = toolCalls.getOrPut(item["index"]?.int() ?: position) { PendingCall() }
                // Empty ids and names in later fragments leave earlier values in place.
                item["id"]?.str()?.takeIf { it.isNotEmpty() }?.let { call.id = it }
                val function = item["function"]?.obj()
                function?.get("name")?.str()?.takeIf { it.isNotEmpty() }?.let { call.name = it }
                function?.get("arguments")?.str()?.let { call.arguments.append(it) }
            }
        }
        choice["finish_reason"]?.str()?.let { finishReason = it }
    }

    fun response(): AgentResponse {
        terminalError?.let { throw it }
        val reason = finishReason ?: throw ProviderError.IncompleteGeneration("incomplete stream")
        val calls = toolCalls.values.mapIndexed { index, call ->
            toolCall(call.id?.takeIf { it.isNotBlank() } ?: "call_${index + 1}", call.name, call.arguments.toString())
        }
        // "length" throws but carries the partial text and calls.
        if (reason == "length") throw ProviderError.IncompleteGeneration("length", text.toString(), calls)
        return AgentResponse(text.toString(), calls, usage = usage)
    }
}

/** Chat completions `usage`; unknown counts stay null. */
internal fun chatCompletionsUsage(usage: JsonObject): AgentUsage? {
    val input = usage.tokenCount("prompt_tokens")
    val output = usage.tokenCount("completion_tokens")
    val total = usage.tokenCount("total_tokens")
    // Returns null only when prompt, completion and total counts are all absent.
    if (input == null && output == null && total == null) return null
    return AgentUsage(
        inputTokens = input,
        outputTokens = output,
        cacheReadTokens = usage["prompt_tokens_details"]?.obj()?.tokenCount("cached_tokens"),
        reasoningTokens = usage["completion_tokens_details"]?.obj()?.tokenCount("reasoning_tokens"),
        totalTokens = total,
    )
}
