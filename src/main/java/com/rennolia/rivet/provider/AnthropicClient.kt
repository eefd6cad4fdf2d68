/*
 * Builds Anthropic Messages request bodies and folds the streamed reply events back into one
 * AgentResponse. AnthropicClient adds the auth headers in base, and streamAgent passes a fresh
 * AnthropicStream's accept as the callback for postSse, then reads the result with response.
 * anthropicMessagesBody chooses manual or adaptive thinking per model, sizes max_tokens from the
 * thinking budget, and turns each message into content blocks through anthropicBlocks.
 * AnthropicStream keeps state across accept calls, so response is only meaningful once the stream
 * has ended.
 */
package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentThinking
import com.rennolia.rivet.agent.AgentUsage
import com.rennolia.rivet.agent.modelMessages
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Client for Anthropic's Messages API: streamed `/messages` (thinking per model) and `/models`. */
class AnthropicClient(
    private val config: ProviderConfig,
    private val apiKey: String,
) : ProviderClient {

    /**
     * Items are read from the "data" array, and each item's "id" becomes the model id.
     */
    override suspend fun listModels(): List<ModelInfo> = fetchModels(base(Endpoints.anthropicModels(config.baseUrl))) {
        parseModelList(it, "data", "display_name", anthropic = true) { item -> item["id"]?.str() }
    }

    /**
     * The connection test passes or fails on whether the model list can be fetched.
     */
    override suspend fun testConnection(): TestResult = testByModels { listModels() }

    override suspend fun streamAgent(
        request: AgentRequest,
        onReasoning: (String) -> Unit,
        onDelta: (String) -> Unit,
    ): AgentResponse {
        // A new stream is needed for each call because AnthropicStream accumulates blocks, usage
        // and stop state for a single response.
        val stream = AnthropicStream(onReasoning, onDelta)
        // response is read only after postSse returns, once every event has gone through accept.
        postSse(base(Endpoints.anthropicMessages(config.baseUrl)), anthropicMessagesBody(config, request), stream::accept)
        return stream.response()
    }

    /**
     * Every request carries the key in x-api-key and a fixed anthropic-version header, then the
     * config's own headers.
     */
    private fun base(url: String) = requestBuilder(url)
        .header("x-api-key", apiKey)
        .header("anthropic-version", "2023-06-01")
        .configuredHeaders(config)
}

/** Thinking budget of a manual-thinking model per level. */
private fun manualBudget(level: ReasoningLevel): Int? = when (level) {
    // Default yields no budget, so a manual-thinking model then sends no thinking object; High and
    // every level above it fall to 16_000.
    ReasoningLevel.Default -> null
    ReasoningLevel.Low -> 2_048
    ReasoningLevel.Medium -> 8_192
    else -> 16_000
}

/** `max_tokens` is required: the manual limit, else room for the answer (and the thinking budget). */
private fun anthropicMaxTokens(config: ProviderConfig, model: String, budget: Int?): Int {
    // A manual limit must still leave room past the budget: a limit of 4_000 with the Medium
    // budget of 8_192 gives max(4_000, 9_216) = 9_216.
    resolvedManualMaxOutputTokens(config, model)?.let { return if (budget != null) maxOf(it, budget + 1_024) else it }
    val id = model.lowercase()
    val answer = when {
        // The claude-3-5 and claude-3-7 checks must come before claude-3, which also matches them;
        // for example, claude-3-7 at Medium gives 8_192 + 8_192 = 16_384.
        id.startsWith("claude-3-5") || id.startsWith("claude-3-7") -> 8_192
        id.startsWith("claude-3") -> 4_096
        else -> 16_384
    }
    return answer + (budget ?: 0)
}

internal fun anthropicMessagesBody(config: ProviderConfig, request: AgentRequest): JsonObject = buildJsonObject {
    val mode = anthropicThinkingMode(request.model)
    // Only manual-thinking models get a numeric budget; adaptive models send an effort level
    // instead.
    val budget = if (mode == AnthropicThinkingMode.Manual) manualBudget(request.reasoning) else null
    put("model", request.model)
    put("max_tokens", anthropicMaxTokens(config, request.model, budget))
    put("stream", true)
    if (request.system.isNotEmpty()) put("system", request.system)
    put("messages", mergedByRole(modelMessages(request.messages), "assistant", "content", ::anthropicBlocks))
    if (request.tools.isNotEmpty()) put("tools", JsonArray(request.tools.map { toolJson(it, "input_schema") }))
    // A budget takes precedence; adaptive thinking is sent only when the level is not Default.
    if (budget != null) {
        put("thinking", buildJsonObject { put("type", "enabled"); put("budget_tokens", budget) })
    } else if (mode == AnthropicThinkingMode.Adaptive && request.reasoning != ReasoningLevel.Default) {
        put("thinking", buildJsonObject { put("type", "adaptive") })
        // This depends on ReasoningLevel's ordering: any level above High is sent as "max".
        val effort = if (request.reasoning <= ReasoningLevel.High) request.reasoning.wireName else "max"
        put("output_config", buildJsonObject { put("effort", effort) })
    }
}

private fun anthropicBlocks(message: AgentMessage): List<JsonObject> = when (message.role) {
    // Context messages must be projected away before the request is built; one left in aborts the
    // body.
    AgentRole.Context -> throw ProviderError.InvalidResponse("unprojected internal context")
    // A user message with empty text produces no blocks.
    AgentRole.User -> listOfNotNull(message.text.takeIf { it.isNotEmpty() }?.let { textBlock(it) })
    AgentRole.Assistant -> buildList {
        for (thinking in message.thinking) {
            // Thinking tied to a call or lacking a signature is dropped, because it cannot be sent
            // back without one.
            if (thinking.callId != null || thinking.signature.isEmpty()) continue
            add(
                if (thinking.redacted) buildJsonObject { put("type", "redacted_thinking"); put("data", thinking.signature) }
                else buildJsonObject {
                    put("type", "thinking")
                    put("thinking", thinking.text)
                    put("signature", thinking.signature)
                },
            )
        }
        if (message.text.isNotEmpty()) add(textBlock(message.text))
        for (call in message.toolCalls) add(buildJsonObject {
            put("type", "tool_use")
            put("id", call.id)
            put("name", call.name)
            // Tool arguments that do not parse as a JSON object are sent as an empty object.
            put("input", parseJsonObject(call.argumentsJson) ?: JsonObject(emptyMap()))
        })
    }
    AgentRole.Tool -> message.toolResults.map { result ->
        buildJsonObject {
            put("type", "tool_result")
            put("tool_use_id", result.callId)
            put("content", result.content)
            // is_error is written only for failed results and is omitted otherwise.
            if (result.isError) put("is_error", true)
        }
    }
}

private fun textBlock(text: String) = buildJsonObject { put("type", "text"); put("text", text) }

/** Folds Messages stream events into one [AgentResponse]. */
internal class AnthropicStream(
    private val onReasoning: (String) -> Unit = {},
    private val onDelta: (String) -> Unit,
) {
    private class Block(
        val type: String,
        var id: String? = null,
        var name: String? = null,
        val content: StringBuilder = StringBuilder(),
        var signature: String = "",
    )

    // Blocks are keyed and sorted by their event index, so tool calls and thinking come out in
    // index order.
    private val blocks = sortedMapOf<Int, Block>()
    private val text = StringBuilder()
    // A stream counts as finished once either message_stop arrives or a stop_reason is seen.
    private var stopped = false
    private var stopReason: String? = null
    private var terminalError: ProviderError? = null
    private var input: Long? = null
    private var output: Long? = null
    private var cacheRead: Long? = null
    private var cacheCreation: Long? = null

    fun accept(payload: String) {
        val event = parseJsonObject(payload) ?: throw ProviderError.InvalidResponse("invalid stream event")
        when (event["type"]?.str()) {
            "message_start" -> event["message"]?.obj()?.get("usage")?.obj()?.let { readUsage(it) }
            "content_block_start" -> {
                val index = event["index"]?.int() ?: return
                val block = event["content_block"]?.obj() ?: return
                val type = block["type"]?.str() ?: return
                blocks[index] = Block(type, block["id"]?.str(), block["name"]?.str()).apply {
                    // For redacted thinking the opaque data is kept in signature; any initial text
                    // counts toward the answer.
                    if (type == "redacted_thinking") signature = block["data"]?.str().orEmpty()
                    block["text"]?.str()?.takeIf { it.isNotEmpty() }?.let { appendText(this, it) }
                }
            }
            "content_block_delta" -> {
                // Deltas for an index that never started, or with no index, are ignored.
                val block = blocks[event["index"]?.int() ?: return] ?: return
                val delta = event["delta"]?.obj() ?: return
                when (delta["type"]?.str()) {
                    "text_delta" -> delta["text"]?.str()?.takeIf { it.isNotEmpty() }?.let { appendText(block, it) }
                    "thinking_delta" -> delta["thinking"]?.str()?.takeIf { it.isNotEmpty() }?.let {
                        block.content.append(it)
                        onReasoning(it)
                    }
                    "signature_delta" -> delta["signature"]?.str()?.let { block.signature += it }
                    "input_json_delta" -> delta["partial_json"]?.str()?.let { block.content.append(it) }
                }
            }
            "message_delta" -> {
                // A later stop_reason replaces an earlier one.
                event["delta"]?.obj()?.get("stop_reason")?.str()?.let { stopReason = it }
                event["usage"]?.obj()?.let { readUsage(it) }
            }
            "message_stop" -> stopped = true
            "error" -> {
                val error = event["error"]?.obj()
                // The error is only recorded here; response throws it.
                terminalError = providerMessage(
                    error?.get("message")?.str() ?: "stream error",
                    error?.get("type")?.str(),
                )
            }
        }
    }

    // Only text goes into the running answer and onDelta.
    private fun appendText(block: Block, delta: String) {
        block.content.append(delta)
        text.append(delta)
        onDelta(delta)
    }

    private fun readUsage(usage: JsonObject) {
        // Counts overwrite only when present, so a message_delta lacking input_tokens keeps the
        // value from message_start.
        usage.tokenCount("input_tokens")?.let { input = it }
        usage.tokenCount("output_tokens")?.let { output = it }
        usage.tokenCount("cache_read_input_tokens")?.let { cacheRead = it }
        usage.tokenCount("cache_creation_input_tokens")?.let { cacheCreation = it }
    }

    private fun usage(): AgentUsage? {
        // For example, input 100, cacheRead 400, cacheCreation 50 and output 20 give prompt 550
        // and total 570.
        if (input == null && output == null) return null
        // Anthropic counts cached input apart; the input here is the whole prompt.
        val prompt = input?.let { it + (cacheRead ?: 0L) + (cacheCreation ?: 0L) }
        val output = output
        return AgentUsage(
            inputTokens = prompt,
            outputTokens = output,
            cacheReadTokens = cacheRead,
            totalTokens = if (prompt != null && output != null) prompt + output else null,
            cacheCreationTokens = cacheCreation,
        )
    }

    fun response(): AgentResponse {
        // A stream error takes precedence over every other outcome, including a normal stop.
        terminalError?.let { throw it }
        if (!stopped && stopReason == null) throw ProviderError.IncompleteGeneration("incomplete stream")
        val calls = blocks.values.filter { it.type == "tool_use" }.map { toolCall(it.id, it.name, it.content.toString()) }
        val thinking = blocks.values.filter { it.type == "thinking" || it.type == "redacted_thinking" }.map {
            AgentThinking(it.content.toString(), it.signature, redacted = it.type == "redacted_thinking")
        }
        // A max_tokens stop throws but carries the partial text and tool calls.
        if (stopReason == "max_tokens") throw ProviderError.IncompleteGeneration("max_tokens", text.toString(), calls)
        // text holds the text deltas in arrival order, gathered across all blocks.
        return AgentResponse(text.toString(), calls, usage(), thinking)
    }
}
