package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentThinking
import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentUsage
import com.rennolia.rivet.agent.modelMessages
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the Gemini API: `models/{model}:streamGenerateContent` as SSE (thoughts included
 * when a reasoning level is chosen) and the `models` list. The key goes in `x-goog-api-key`.
 */
class GeminiClient(
    private val config: ProviderConfig,
    private val apiKey: String,
) : ProviderClient {

    override suspend fun listModels(): List<ModelInfo> {
        val request = base(Endpoints.geminiModels(config.baseUrl)).get().build()
        http.quick().await(request).use { response ->
            if (!response.isSuccessful) throw httpError(response.code, response.errorText())
            val body = response.readBoundedBody() ?: throw ProviderError.InvalidResponse("no body")
            return parseGeminiModels(body)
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
        val body = geminiBody(config, request)
        val httpRequest = base(Endpoints.geminiStream(config.baseUrl, request.model))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val stream = GeminiStream(onReasoning, onDelta)
        http.responsesSse(httpRequest) { stream.accept(it) }
        return stream.response()
    }

    private fun base(url: String): Request.Builder = requestBuilder(url)
        .header("x-goog-api-key", apiKey)
        .configuredHeaders(config)
}

/** The generateContent request body for [request]. */
internal fun geminiBody(config: ProviderConfig, request: AgentRequest): JsonObject = buildJsonObject {
    put("contents", geminiContents(modelMessages(request.messages)))
    if (request.system.isNotEmpty()) {
        put("systemInstruction", buildJsonObject {
            put("parts", buildJsonArray { add(buildJsonObject { put("text", request.system) }) })
        })
    }
    if (request.tools.isNotEmpty()) put("tools", buildJsonArray {
        add(buildJsonObject {
            put("functionDeclarations", buildJsonArray {
                for (tool in request.tools) add(buildJsonObject {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parametersJsonSchema", tool.parameters)
                })
            })
        })
    })
    val budget = when (request.reasoning) {
        ReasoningLevel.Default -> null
        ReasoningLevel.Low -> 1_024
        ReasoningLevel.Medium -> 8_192
        else -> 24_576
    }
    val maxOutput = resolvedManualMaxOutputTokens(config, request.model)
    if (budget != null || maxOutput != null) put("generationConfig", buildJsonObject {
        maxOutput?.let { put("maxOutputTokens", it) }
        if (budget != null) put("thinkingConfig", buildJsonObject {
            put("includeThoughts", true)
            put("thinkingBudget", budget)
        })
    })
}

/** Contents in Gemini's form; neighbours of the same role are merged, empty ones dropped. */
private fun geminiContents(messages: List<AgentMessage>): JsonArray {
    val merged = mutableListOf<Pair<String, MutableList<JsonObject>>>()
    for (message in messages) {
        val role = if (message.role == AgentRole.Assistant) "model" else "user"
        val parts = geminiParts(message)
        if (parts.isEmpty()) continue
        val last = merged.lastOrNull()
        if (last != null && last.first == role) last.second += parts else merged += role to parts.toMutableList()
    }
    return buildJsonArray {
        for ((role, parts) in merged) add(buildJsonObject {
            put("role", role)
            put("parts", JsonArray(parts))
        })
    }
}

private fun geminiParts(message: AgentMessage): List<JsonObject> = when (message.role) {
    AgentRole.Context -> throw ProviderError.InvalidResponse("unprojected internal context")
    AgentRole.User -> listOfNotNull(message.text.takeIf { it.isNotEmpty() }?.let { text -> buildJsonObject { put("text", text) } })
    AgentRole.Assistant -> buildList {
        if (message.text.isNotEmpty()) add(buildJsonObject { put("text", message.text) })
        for (call in message.toolCalls) add(buildJsonObject {
            put("functionCall", buildJsonObject {
                put("name", call.name)
                put("args", parseJsonObject(call.argumentsJson) ?: JsonObject(emptyMap()))
            })
            message.thinking.firstOrNull { it.callId == call.id && it.signature.isNotEmpty() }
                ?.let { put("thoughtSignature", it.signature) }
        })
    }
    AgentRole.Tool -> message.toolResults.map { result ->
        buildJsonObject {
            put("functionResponse", buildJsonObject {
                put("name", result.name)
                put("response", parseJsonObject(result.content) ?: buildJsonObject { put("content", result.content) })
            })
        }
    }
}

/** Parse Gemini's models list, keeping the models that generate content. */
internal fun parseGeminiModels(text: String): List<ModelInfo> =
    parseJsonObject(text)?.get("models")?.arr()?.asSequence()?.mapNotNull { element ->
        val item = element.obj() ?: return@mapNotNull null
        val id = item["name"]?.str()?.removePrefix("models/")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val methods = item["supportedGenerationMethods"]?.arr()?.mapNotNull { it.str() }
        if (methods != null && "generateContent" !in methods) return@mapNotNull null
        ModelInfo(
            id,
            item["displayName"]?.str()?.takeIf { it.isNotBlank() } ?: id,
            inputLimitTokens = extractModelContextWindow(item),
            outputLimitTokens = extractModelOutputLimit(item),
        )
    }?.take(2_000)?.sortedBy { it.id.lowercase() }?.toList()
        ?: throw ProviderError.InvalidResponse("not a model list")

/** Folds streamGenerateContent chunks into one [AgentResponse]. */
internal class GeminiStream(
    private val onReasoning: (String) -> Unit = {},
    private val onDelta: (String) -> Unit,
) {
    private val text = StringBuilder()
    private val calls = mutableListOf<AgentToolCall>()
    private val signatures = mutableListOf<AgentThinking>()
    private var finishReason: String? = null
    private var terminalError: ProviderError? = null
    private var usage: AgentUsage? = null

    fun accept(payload: String) {
        val event = parseJsonObject(payload) ?: throw ProviderError.InvalidResponse("invalid stream event")
        event["error"]?.obj()?.let { error ->
            terminalError = providerMessage(
                error["message"]?.str() ?: "stream error",
                error["status"]?.str(),
            )
            return
        }
        event["promptFeedback"]?.obj()?.get("blockReason")?.str()?.let {
            terminalError = providerMessage("The prompt was blocked ($it).", it)
            return
        }
        event["usageMetadata"]?.obj()?.let { usage = geminiUsage(it) }
        val candidate = event["candidates"]?.arr()?.firstOrNull()?.obj() ?: return
        candidate["content"]?.obj()?.get("parts")?.arr()?.forEach { element ->
            val part = element.obj() ?: return@forEach
            val call = part["functionCall"]?.obj()
            val partText = part["text"]?.str()
            when {
                call != null -> {
                    val id = call["id"]?.str()?.takeIf { it.isNotBlank() } ?: "call_${UUID.randomUUID()}"
                    val name = call["name"]?.str()?.takeIf { it.isNotBlank() }
                        ?: throw ProviderError.InvalidResponse("tool name missing")
                    calls += AgentToolCall(id, name, (call["args"]?.obj() ?: JsonObject(emptyMap())).toString())
                    part["thoughtSignature"]?.str()?.let { signatures += AgentThinking(signature = it, callId = id) }
                }
                partText.isNullOrEmpty() -> Unit
                part["thought"] == JsonPrimitive(true) -> onReasoning(partText)
                else -> {
                    text.append(partText)
                    onDelta(partText)
                }
            }
        }
        candidate["finishReason"]?.str()?.let { finishReason = it }
    }

    fun response(): AgentResponse {
        terminalError?.let { throw it }
        val reason = finishReason ?: throw ProviderError.IncompleteGeneration("incomplete stream")
        when (reason) {
            "STOP", "FINISH_REASON_UNSPECIFIED" -> Unit
            "MAX_TOKENS" -> throw ProviderError.IncompleteGeneration("MAX_TOKENS", text.toString(), calls.toList())
            else -> if (text.isEmpty() && calls.isEmpty()) {
                throw providerMessage("The model stopped without an answer ($reason).", reason)
            }
        }
        return AgentResponse(text.toString(), calls.toList(), usage, signatures.toList())
    }
}

/** Gemini `usageMetadata`; unknown counts stay null. */
internal fun geminiUsage(usage: JsonObject): AgentUsage? {
    fun count(key: String): Long? = usage[key]?.long()?.takeIf { it >= 0L }
    val input = count("promptTokenCount")
    val candidates = count("candidatesTokenCount")
    val thoughts = count("thoughtsTokenCount")
    val total = count("totalTokenCount")
    if (input == null && candidates == null && total == null) return null
    return AgentUsage(
        inputTokens = input,
        // Thought tokens are billed as output.
        outputTokens = if (candidates == null && thoughts == null) null else (candidates ?: 0L) + (thoughts ?: 0L),
        cacheReadTokens = count("cachedContentTokenCount"),
        reasoningTokens = thoughts,
        totalTokens = total,
    )
}
