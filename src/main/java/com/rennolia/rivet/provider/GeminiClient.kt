/*
 * Talks to the Gemini API by sending the API key and configured headers on each request. To
 * stream, streamAgent builds a JSON body with geminiBody and posts it as SSE. It hands every event
 * payload, in order, to one GeminiStream, whose accept records text, tool calls, thought
 * signatures, usage, the finish reason or an error. After the post returns, response() turns that
 * state into an AgentResponse or throws. The same GeminiStream must not be reused across requests,
 * because its state only accumulates.
 */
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

/** Client for the Gemini API: `models/{model}:streamGenerateContent` as SSE and the `models` list. */
class GeminiClient(
    private val config: ProviderConfig,
    private val apiKey: String,
) : ProviderClient {

    override suspend fun listModels(): List<ModelInfo> = fetchModels(base(Endpoints.geminiModels(config.baseUrl))) {
        parseModelList(it, "models", "displayName") { item ->
            val methods = item["supportedGenerationMethods"]?.arr()?.mapNotNull { method -> method.str() }
            // An entry with no supportedGenerationMethods list keeps its id. An entry that lists
            // methods without "generateContent" maps to null.
            item["name"]?.str()?.removePrefix("models/")?.takeIf { methods == null || "generateContent" in methods }
        }
    }

    override suspend fun testConnection(): TestResult = testByModels { listModels() }

    override suspend fun streamAgent(
        request: AgentRequest,
        onReasoning: (String) -> Unit,
        onDelta: (String) -> Unit,
    ): AgentResponse {
        val stream = GeminiStream(onReasoning, onDelta)
        // The response is read only after postSse returns, so an error recorded mid-stream is
        // thrown here rather than inside accept.
        postSse(base(Endpoints.geminiStream(config.baseUrl, request.model)), geminiBody(config, request), stream::accept)
        return stream.response()
    }

    /**
     * The key goes in the x-goog-api-key header; the configured headers are applied after it.
     */
    private fun base(url: String) = requestBuilder(url).header("x-goog-api-key", apiKey).configuredHeaders(config)
}

internal fun geminiBody(config: ProviderConfig, request: AgentRequest): JsonObject = buildJsonObject {
    // Messages pass through modelMessages and then mergedByRole, with "model" as the role name and
    // "parts" as the key. geminiParts supplies each message's content.
    put("contents", mergedByRole(modelMessages(request.messages), "model", "parts", ::geminiParts))
    if (request.system.isNotEmpty()) {
        put("systemInstruction", buildJsonObject {
            put("parts", buildJsonArray { add(buildJsonObject { put("text", request.system) }) })
        })
    }
    if (request.tools.isNotEmpty()) put("tools", buildJsonArray {
        add(buildJsonObject {
            put("functionDeclarations", JsonArray(request.tools.map { toolJson(it, "parametersJsonSchema") }))
        })
    })
    // Default sends no thinking budget. Low gives 1024 and Medium 8192. Every other level, such as
    // High, gives 24576.
    val budget = when (request.reasoning) {
        ReasoningLevel.Default -> null
        ReasoningLevel.Low -> 1_024
        ReasoningLevel.Medium -> 8_192
        else -> 24_576
    }
    val maxOutput = resolvedManualMaxOutputTokens(config, request.model)
    // generationConfig appears only if a budget or a manual limit exists. For example, Default
    // reasoning with no manual limit omits it entirely.
    if (budget != null || maxOutput != null) put("generationConfig", buildJsonObject {
        maxOutput?.let { put("maxOutputTokens", it) }
        if (budget != null) put("thinkingConfig", buildJsonObject {
            put("includeThoughts", true)
            put("thinkingBudget", budget)
        })
    })
}

private fun geminiParts(message: AgentMessage): List<JsonObject> = when (message.role) {
    // Context messages must already be projected away by modelMessages; one reaching here fails
    // the request.
    AgentRole.Context -> throw ProviderError.InvalidResponse("unprojected internal context")
    // A user message with empty text contributes no parts at all.
    AgentRole.User -> listOfNotNull(message.text.takeIf { it.isNotEmpty() }?.let { text -> buildJsonObject { put("text", text) } })
    AgentRole.Assistant -> buildList {
        if (message.text.isNotEmpty()) add(buildJsonObject { put("text", message.text) })
        for (call in message.toolCalls) add(buildJsonObject {
            put("functionCall", buildJsonObject {
                put("name", call.name)
                put("args", parseJsonObject(call.argumentsJson) ?: JsonObject(emptyMap()))
            })
            // The signature captured by GeminiStream for this call id is sent back on the same
            // functionCall part. Only a non-empty signature is attached.
            message.thinking.firstOrNull { it.callId == call.id && it.signature.isNotEmpty() }
                ?.let { put("thoughtSignature", it.signature) }
        })
    }
    AgentRole.Tool -> message.toolResults.map { result ->
        buildJsonObject {
            put("functionResponse", buildJsonObject {
                put("name", result.name)
                // Content that does not parse as a JSON object is wrapped as {"content": text}, so
                // "response" is always an object.
                put("response", parseJsonObject(result.content) ?: buildJsonObject { put("content", result.content) })
            })
        }
    }
}

/** Folds streamGenerateContent chunks into one [AgentResponse]. */
internal class GeminiStream(
    private val onReasoning: (String) -> Unit = {},
    private val onDelta: (String) -> Unit,
) {
    private val text = StringBuilder()
    private val calls = mutableListOf<AgentToolCall>()
    // Each thought signature is tied to the id of the function call it arrived with.
    private val signatures = mutableListOf<AgentThinking>()
    private var finishReason: String? = null
    // Stored rather than thrown, so that response() throws it once the stream has ended.
    private var terminalError: ProviderError? = null
    private var usage: AgentUsage? = null

    fun accept(payload: String) {
        val event = parseJsonObject(payload) ?: throw ProviderError.InvalidResponse("invalid stream event")
        // An error event ends processing of that payload before usage or candidates are read.
        event["error"]?.obj()?.let { error ->
            terminalError = providerMessage(
                error["message"]?.str() ?: "stream error",
                error["status"]?.str(),
            )
            return
        }
        // A blocked prompt is recorded as the terminal error, using the block reason as both
        // detail and code.
        event["promptFeedback"]?.obj()?.get("blockReason")?.str()?.let {
            terminalError = providerMessage("The prompt was blocked ($it).", it)
            return
        }
        event["usageMetadata"]?.obj()?.let { usage = geminiUsage(it) }
        // Only the first candidate is read; payloads without candidates, such as usage-only ones,
        // stop here.
        val candidate = event["candidates"]?.arr()?.firstOrNull()?.obj() ?: return
        candidate["content"]?.obj()?.get("parts")?.arr()?.forEach { element ->
            val part = element.obj() ?: return@forEach
            val call = part["functionCall"]?.obj()
            val partText = part["text"]?.str()
            when {
                call != null -> {
                    // A call without an id gets a random "call_<uuid>". The same id is used for
                    // its signature so the two stay linked.
                    val id = call["id"]?.str()?.takeIf { it.isNotBlank() } ?: "call_${UUID.randomUUID()}"
                    calls += toolCall(id, call["name"]?.str(), call["args"]?.obj()?.toString().orEmpty())
                    part["thoughtSignature"]?.str()?.let { signatures += AgentThinking(signature = it, callId = id) }
                }
                // Empty text is skipped. Parts marked thought go only to onReasoning and never
                // into the answer text.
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
        // Checks run in order: a stored error first, then a missing finish reason, which means the
        // stream was cut off.
        val reason = finishReason ?: throw ProviderError.IncompleteGeneration("incomplete stream")
        when (reason) {
            "STOP", "FINISH_REASON_UNSPECIFIED" -> Unit
            "MAX_TOKENS" -> throw ProviderError.IncompleteGeneration("MAX_TOKENS", text.toString(), calls.toList())
            else -> if (text.isEmpty() && calls.isEmpty()) {
                // Other reasons, for example a safety stop, fail only if nothing was produced;
                // partial text or calls are returned as a normal answer.
                throw providerMessage("The model stopped without an answer ($reason).", reason)
            }
        }
        return AgentResponse(text.toString(), calls.toList(), usage, signatures.toList())
    }
}

/** Gemini `usageMetadata`; unknown counts stay null. */
private fun geminiUsage(usage: JsonObject): AgentUsage? {
    val count = usage::tokenCount
    val input = count("promptTokenCount")
    val candidates = count("candidatesTokenCount")
    val thoughts = count("thoughtsTokenCount")
    val total = count("totalTokenCount")
    // Returns null when prompt, candidate and total counts are all absent, even if a thought count
    // exists.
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
