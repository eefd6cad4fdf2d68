package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentUsage
import com.rennolia.rivet.agent.modelMessages
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for OpenAI, OpenRouter and any OpenAI-compatible server: chat completions, streamed,
 * and the `/models` list. The API key goes in `Authorization: Bearer`.
 */
class OpenAiCompatibleClient(
    private val config: ProviderConfig,
    private val apiKey: String,
) : ProviderClient {

    override suspend fun listModels(): List<ModelInfo> {
        val request = base(Endpoints.openAiModels(config.baseUrl)).get().build()
        http.quick().await(request).use { response ->
            if (!response.isSuccessful) throw httpError(response.code, response.errorText())
            val body = response.readBoundedBody() ?: throw ProviderError.InvalidResponse("no body")
            return parseOpenAiModels(body)
        }
    }

    override suspend fun testConnection(): TestResult = try {
        val models = listModels()
        TestResult(true, "Reachable and authenticated. ${models.size} models listed.")
    } catch (error: ProviderError) {
        if (error is ProviderError.UnsupportedEndpoint) TestResult(
            false, "Provider reachable, but does not expose a model list. Set the model manually.",
        )
        else TestResult(false, error.text())
    }

    override suspend fun streamAgent(
        request: AgentRequest,
        onReasoning: (String) -> Unit,
        onDelta: (String) -> Unit,
    ): AgentResponse {
        val body = chatCompletionsBody(config, request)
        val httpRequest = base(Endpoints.openAiChatCompletions(config.baseUrl))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val stream = ChatCompletionsStream(onReasoning, onDelta)
        http.responsesSse(httpRequest) { stream.accept(it) }
        return stream.response()
    }

    private fun base(url: String): Request.Builder {
        val builder = requestBuilder(url)
        if (apiKey.isNotBlank()) builder.header("Authorization", "Bearer $apiKey")
        return builder.configuredHeaders(config)
    }
}

/** The chat completions request body for [request]. */
internal fun chatCompletionsBody(config: ProviderConfig, request: AgentRequest): JsonObject = buildJsonObject {
    put("model", request.model)
    put("stream", true)
    put("stream_options", buildJsonObject { put("include_usage", true) })
    put("messages", buildJsonArray {
        if (request.system.isNotEmpty()) add(buildJsonObject { put("role", "system"); put("content", request.system) })
        for (message in modelMessages(request.messages)) chatCompletionsMessages(message).forEach { add(it) }
    })
    if (request.tools.isNotEmpty()) put("tools", buildJsonArray {
        for (tool in request.tools) add(buildJsonObject {
            put("type", "function")
            put("function", buildJsonObject {
                put("name", tool.name)
                put("description", tool.description)
                put("parameters", tool.parameters)
            })
        })
    })
    if (request.reasoning != ReasoningLevel.Default) {
        if (config.type == ProviderType.OpenRouter) {
            put("reasoning", buildJsonObject { put("effort", request.reasoning.wireName) })
        } else {
            put("reasoning_effort", request.reasoning.wireName)
        }
    }
    resolvedManualMaxOutputTokens(config, request.model)?.let {
        put(if (config.type == ProviderType.OpenAi) "max_completion_tokens" else "max_tokens", it)
    }
}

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

/** Parse an OpenAI-style models list (`{"data":[{"id":...}]}`). */
internal fun parseOpenAiModels(text: String): List<ModelInfo> =
    parseJsonObject(text)?.get("data")?.arr()?.asSequence()?.mapNotNull { element ->
        val item = element.obj() ?: return@mapNotNull null
        val id = item["id"]?.str()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        ModelInfo(
            id,
            item["name"]?.str()?.takeIf { it.isNotBlank() } ?: id,
            inputLimitTokens = extractModelContextWindow(item),
            outputLimitTokens = extractModelOutputLimit(item),
        )
    }?.take(2_000)?.sortedBy { it.id.lowercase() }?.toList()
        ?: throw ProviderError.InvalidResponse("not a model list")

/** Folds chat completions stream chunks into one [AgentResponse]. */
internal class ChatCompletionsStream(
    private val onReasoning: (String) -> Unit = {},
    private val onDelta: (String) -> Unit,
) {
    private val text = StringBuilder()
    private val toolCalls = sortedMapOf<Int, PendingCall>()
    private var finishReason: String? = null
    private var terminalError: ProviderError? = null
    private var usage: AgentUsage? = null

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
                val index = item["index"]?.int() ?: position
                val call = toolCalls.getOrPut(index) { PendingCall() }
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
            AgentToolCall(
                id = call.id?.takeIf { it.isNotBlank() } ?: "call_${index + 1}",
                name = call.name?.takeIf { it.isNotBlank() } ?: throw ProviderError.InvalidResponse("tool name missing"),
                argumentsJson = call.arguments.toString().ifBlank { "{}" },
            )
        }
        if (reason == "length") throw ProviderError.IncompleteGeneration("length", text.toString(), calls)
        return AgentResponse(text.toString(), calls, usage = usage)
    }
}

private fun JsonElement?.usageCount(): Long? = this?.long()?.takeIf { it >= 0L }

/** Chat completions `usage`; unknown counts stay null. */
internal fun chatCompletionsUsage(usage: JsonObject): AgentUsage? {
    val input = usage["prompt_tokens"].usageCount()
    val output = usage["completion_tokens"].usageCount()
    val total = usage["total_tokens"].usageCount()
    if (input == null && output == null && total == null) return null
    return AgentUsage(
        inputTokens = input,
        outputTokens = output,
        cacheReadTokens = usage["prompt_tokens_details"]?.obj()?.get("cached_tokens").usageCount(),
        reasoningTokens = usage["completion_tokens_details"]?.obj()?.get("reasoning_tokens").usageCount(),
        totalTokens = total,
    )
}
