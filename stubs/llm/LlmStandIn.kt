/*
 * Stand-in for the LLM providers' servers: one small local HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) that speaks the wire formats Rivet's provider clients use, each under
 * its own path prefix, so a provider's base URL points at it:
 *   OpenAI, OpenRouter, OpenAI-compatible  <base>/openai/v1      chat/completions (SSE), responses (SSE), models
 *   Anthropic                              <base>/anthropic/v1   messages (SSE), models
 *   Gemini                                 <base>/gemini/v1beta  models/{model}:streamGenerateContent (SSE), models
 *   ChatGPT plan                           <base>/chatgpt        responses (SSE), models ({"models":[...]})
 * Any API key is accepted. It answers by a fixed rule from the request's last message:
 *   - a user message `call <tool_name> <json>` yields that tool call (arguments {} when <json> is absent or bad);
 *   - after a tool result it answers with text quoting the result;
 *   - otherwise text built from the last user message, with a thinking/reasoning part first.
 * Failures on demand, for tests: a user message `fail` (or `fail <status>`) answers HTTP 500 (or
 * that status) with a JSON error; `cut` streams part of a reply and ends the stream without its
 * completion event; `slow <text>` streams its reply slowly (for Stop).
 * Start it in a test with LlmStandIn.start() (port 0 = any free port) and read baseUrl; or run
 * main (port argument, default 8765), which prints the base URLs.
 */
package com.rennolia.rivet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put

class LlmStandIn private constructor(private val server: HttpServer) {

    /** `http://127.0.0.1:<port>`; add the prefix of a format (see [openAiBaseUrl] and the others). */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val openAiBaseUrl: String get() = "$baseUrl/openai/v1"
    val anthropicBaseUrl: String get() = "$baseUrl/anthropic/v1"
    val geminiBaseUrl: String get() = "$baseUrl/gemini/v1beta"
    val chatGptBaseUrl: String get() = "$baseUrl/chatgpt"

    /** Requests served so far (for tests). */
    val requestCount = AtomicInteger()

    /** Request bodies served so far, newest last (for tests). */
    val requestBodies: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun stop() = server.stop(0)

    companion object {
        /** Starts a stand-in on 127.0.0.1:[port] (0 = any free port). */
        fun start(port: Int = 0): LlmStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "llm-stand-in").apply { isDaemon = true } }
            val standIn = LlmStandIn(server)
            server.createContext("/") { exchange -> standIn.handle(exchange) }
            server.start()
            return standIn
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = start(args.firstOrNull()?.toIntOrNull() ?: 8765)
            println("LLM stand-in listening on ${standIn.baseUrl}")
            println("  OpenAI / OpenRouter / OpenAI-compatible base URL: ${standIn.openAiBaseUrl}")
            println("  Anthropic base URL: ${standIn.anthropicBaseUrl}")
            println("  Gemini base URL:    ${standIn.geminiBaseUrl}")
            println("  ChatGPT plan base URL: ${standIn.chatGptBaseUrl}")
            Thread.currentThread().join()
        }
    }

    private val callIds = AtomicInteger()

    private fun handle(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        try {
            val path = exchange.requestURI.path.trimEnd('/')
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (body.isNotEmpty()) requestBodies += body
            val json = if (body.isBlank()) null else runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            when {
                path.startsWith("/anthropic") -> when {
                    path.endsWith("/messages") -> reply(exchange, Format.Anthropic, json)
                    path.endsWith("/models") -> sendJson(exchange, 200, anthropicModels())
                    else -> notFound(exchange)
                }
                path.startsWith("/gemini") -> when {
                    path.endsWith(":streamGenerateContent") -> reply(exchange, Format.Gemini, json)
                    path.endsWith("/models") -> sendJson(exchange, 200, geminiModels())
                    else -> notFound(exchange)
                }
                path.startsWith("/chatgpt") -> when {
                    path.endsWith("/responses") -> reply(exchange, Format.Responses, json)
                    path.endsWith("/models") -> sendJson(exchange, 200, chatGptModels())
                    else -> notFound(exchange)
                }
                path.endsWith("/chat/completions") -> reply(exchange, Format.ChatCompletions, json)
                path.endsWith("/responses") -> reply(exchange, Format.Responses, json)
                path.endsWith("/models") -> sendJson(exchange, 200, openAiModels())
                else -> notFound(exchange)
            }
        } catch (_: java.io.IOException) {
            // The client went away (e.g. Stop); nothing to answer.
        } finally {
            exchange.close()
        }
    }

    private enum class Format { ChatCompletions, Responses, Anthropic, Gemini }

    /** What the request's last message asks for. */
    private sealed interface Ask {
        data class Text(val userText: String) : Ask
        data class ToolResult(val name: String, val content: String) : Ask
    }

    private sealed interface Reply {
        data class Text(val thinking: String, val text: String, val delayMs: Long) : Reply
        data class ToolCall(val name: String, val argumentsJson: String) : Reply
        data class Cut(val text: String) : Reply
    }

    private fun reply(exchange: HttpExchange, format: Format, request: JsonObject?) {
        if (request == null) {
            sendJson(exchange, 400, errorBody("request body is not a JSON object"))
            return
        }
        val ask = when (format) {
            Format.ChatCompletions -> chatCompletionsAsk(request)
            Format.Responses -> responsesAsk(request)
            Format.Anthropic -> anthropicAsk(request)
            Format.Gemini -> geminiAsk(request)
        }
        val reply = when (ask) {
            is Ask.ToolResult -> Reply.Text(
                "The tool ${ask.name} answered; quoting it.",
                "Tool ${ask.name} returned: \"${ask.content.take(2_000)}\"",
                20,
            )
            is Ask.Text -> {
                val text = ask.userText.trim()
                val call = Regex("""^call\s+(\S+)\s*(.*)$""", RegexOption.DOT_MATCHES_ALL).find(text)
                val fail = Regex("""^fail(?:\s+(\d{3}))?$""").find(text)
                when {
                    call != null -> Reply.ToolCall(call.groupValues[1], toolArguments(call.groupValues[2]))
                    fail != null -> {
                        val status = fail.groupValues[1].toIntOrNull() ?: 500
                        sendJson(exchange, status, errorBody("Stand-in failure (HTTP $status)."))
                        return
                    }
                    text == "cut" -> Reply.Cut("This reply is cut short")
                    text.startsWith("slow ") -> Reply.Text("Thinking slowly.", "Slow reply: ${text.removePrefix("slow ")}", 400)
                    else -> Reply.Text("Thinking about \"$text\".", "Stand-in reply to: $text", 20)
                }
            }
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        val inputTokens = request.toString().length / 4L
        when (format) {
            Format.ChatCompletions -> streamChatCompletions(out, reply, inputTokens)
            Format.Responses -> streamResponses(out, reply, inputTokens)
            Format.Anthropic -> streamAnthropic(out, reply, inputTokens, request["model"].string() ?: "claude-stand-in")
            Format.Gemini -> streamGemini(out, reply, inputTokens)
        }
    }

    private fun toolArguments(raw: String): String {
        val parsed = raw.trim().takeIf { it.isNotEmpty() }?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
        return (parsed as? JsonObject ?: JsonObject(emptyMap())).toString()
    }

    // ---- reading the last message of each format ----

    private fun JsonElement?.string(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonElement?.obj(): JsonObject? = this as? JsonObject

    private fun JsonElement?.array(): JsonArray? = this as? JsonArray

    /** A content that is a string, or an array of parts with text. */
    private fun contentText(content: JsonElement?): String = content.string()
        ?: content.array()?.mapNotNull { part -> part.obj()?.let { it["text"].string() ?: it["content"].string() } }
            ?.joinToString("")
        ?: content?.toString().orEmpty()

    private fun chatCompletionsAsk(request: JsonObject): Ask {
        val messages = request["messages"].array().orEmpty().mapNotNull { it.obj() }
        val last = messages.lastOrNull() ?: return Ask.Text("")
        if (last["role"].string() == "tool") {
            val id = last["tool_call_id"].string()
            val name = messages.flatMap { it["tool_calls"].array().orEmpty() }.mapNotNull { it.obj() }
                .firstOrNull { it["id"].string() == id }?.get("function").obj()?.get("name").string() ?: "tool"
            return Ask.ToolResult(name, contentText(last["content"]))
        }
        return Ask.Text(contentText(messages.lastOrNull { it["role"].string() == "user" }?.get("content")))
    }

    private fun responsesAsk(request: JsonObject): Ask {
        val input = request["input"]
        input.string()?.let { return Ask.Text(it) }
        val items = input.array().orEmpty().mapNotNull { it.obj() }
        val last = items.lastOrNull() ?: return Ask.Text("")
        if (last["type"].string() == "function_call_output") {
            val id = last["call_id"].string()
            val name = items.firstOrNull { it["type"].string() == "function_call" && it["call_id"].string() == id }
                ?.get("name").string() ?: "tool"
            return Ask.ToolResult(name, contentText(last["output"]))
        }
        return Ask.Text(contentText(items.lastOrNull { it["role"].string() == "user" }?.get("content")))
    }

    private fun anthropicAsk(request: JsonObject): Ask {
        val messages = request["messages"].array().orEmpty().mapNotNull { it.obj() }
        val last = messages.lastOrNull() ?: return Ask.Text("")
        val blocks = last["content"].array().orEmpty().mapNotNull { it.obj() }
        val result = blocks.lastOrNull { it["type"].string() == "tool_result" }
        if (result != null) {
            val id = result["tool_use_id"].string()
            val name = messages.flatMap { it["content"].array().orEmpty() }.mapNotNull { it.obj() }
                .firstOrNull { it["type"].string() == "tool_use" && it["id"].string() == id }?.get("name").string() ?: "tool"
            return Ask.ToolResult(name, contentText(result["content"]))
        }
        return Ask.Text(contentText(last["content"]))
    }

    private fun geminiAsk(request: JsonObject): Ask {
        val contents = request["contents"].array().orEmpty().mapNotNull { it.obj() }
        val parts = contents.lastOrNull()?.get("parts").array().orEmpty().mapNotNull { it.obj() }
        val response = parts.lastOrNull { it["functionResponse"] != null }?.get("functionResponse").obj()
        if (response != null) {
            val content = response["response"].obj()
            val text = content?.get("content").string() ?: content?.toString().orEmpty()
            return Ask.ToolResult(response["name"].string() ?: "tool", text)
        }
        return Ask.Text(parts.mapNotNull { it["text"].string() }.joinToString(""))
    }

    // ---- streaming each format ----

    private fun words(text: String): List<String> = Regex("""\S+\s*""").findAll(text).map { it.value }.toList()
        .ifEmpty { listOf(text) }

    private fun OutputStream.event(data: JsonObject, name: String? = null) {
        val frame = (if (name != null) "event: $name\n" else "") + "data: $data\n\n"
        write(frame.toByteArray(Charsets.UTF_8))
        flush()
    }

    private fun OutputStream.done() {
        write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8))
        flush()
    }

    private fun pause(ms: Long) = Thread.sleep(ms)

    private fun streamChatCompletions(out: OutputStream, reply: Reply, inputTokens: Long) {
        val id = "chatcmpl-stand-in"
        fun chunk(delta: JsonObject, finish: String? = null) = buildJsonObject {
            put("id", id)
            put("object", "chat.completion.chunk")
            put("model", "stand-in-model")
            put("choices", buildJsonArray {
                add(buildJsonObject {
                    put("index", 0)
                    put("delta", delta)
                    if (finish != null) put("finish_reason", finish)
                })
            })
        }
        var outputTokens = 0L
        when (reply) {
            is Reply.Text -> {
                for (word in words(reply.thinking)) {
                    out.event(chunk(buildJsonObject { put("reasoning_content", word) })); outputTokens++; pause(reply.delayMs)
                }
                for (word in words(reply.text)) {
                    out.event(chunk(buildJsonObject { put("content", word) })); outputTokens++; pause(reply.delayMs)
                }
                out.event(chunk(buildJsonObject {}, "stop"))
            }
            is Reply.ToolCall -> {
                val callId = "call_${callIds.incrementAndGet()}"
                out.event(chunk(buildJsonObject {
                    put("tool_calls", buildJsonArray {
                        add(buildJsonObject {
                            put("index", 0)
                            put("id", callId)
                            put("type", "function")
                            put("function", buildJsonObject { put("name", reply.name); put("arguments", "") })
                        })
                    })
                }))
                out.event(chunk(buildJsonObject {
                    put("tool_calls", buildJsonArray {
                        add(buildJsonObject {
                            put("index", 0)
                            put("function", buildJsonObject { put("arguments", reply.argumentsJson) })
                        })
                    })
                }))
                outputTokens = 10
                out.event(chunk(buildJsonObject {}, "tool_calls"))
            }
            is Reply.Cut -> {
                for (word in words(reply.text)) out.event(chunk(buildJsonObject { put("content", word) }))
                return
            }
        }
        out.event(buildJsonObject {
            put("id", id)
            put("object", "chat.completion.chunk")
            put("choices", JsonArray(emptyList()))
            put("usage", buildJsonObject {
                put("prompt_tokens", inputTokens)
                put("completion_tokens", outputTokens)
                put("total_tokens", inputTokens + outputTokens)
            })
        })
        out.done()
    }

    private fun streamResponses(out: OutputStream, reply: Reply, inputTokens: Long) {
        fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) =
            out.event(buildJsonObject { put("type", type); fill() }, type)
        event("response.created") { put("response", buildJsonObject { put("id", "resp_stand_in"); put("status", "in_progress") }) }
        var outputTokens = 0L
        when (reply) {
            is Reply.Text -> {
                for (word in words(reply.thinking)) {
                    event("response.reasoning_summary_text.delta") { put("output_index", 0); put("delta", word) }
                    outputTokens++; pause(reply.delayMs)
                }
                for (word in words(reply.text)) {
                    event("response.output_text.delta") { put("output_index", 1); put("delta", word) }
                    outputTokens++; pause(reply.delayMs)
                }
                event("response.output_text.done") { put("output_index", 1); put("text", reply.text) }
            }
            is Reply.ToolCall -> {
                val callId = "call_${callIds.incrementAndGet()}"
                event("response.output_item.added") {
                    put("output_index", 0)
                    put("item", buildJsonObject {
                        put("type", "function_call"); put("call_id", callId); put("name", reply.name); put("arguments", "")
                    })
                }
                event("response.function_call_arguments.delta") { put("output_index", 0); put("delta", reply.argumentsJson) }
                event("response.output_item.done") {
                    put("output_index", 0)
                    put("item", buildJsonObject {
                        put("type", "function_call"); put("call_id", callId); put("name", reply.name)
                        put("arguments", reply.argumentsJson)
                    })
                }
                outputTokens = 10
            }
            is Reply.Cut -> {
                for (word in words(reply.text)) event("response.output_text.delta") { put("output_index", 0); put("delta", word) }
                return
            }
        }
        event("response.completed") {
            put("response", buildJsonObject {
                put("id", "resp_stand_in")
                put("status", "completed")
                put("usage", buildJsonObject {
                    put("input_tokens", inputTokens)
                    put("output_tokens", outputTokens)
                    put("total_tokens", inputTokens + outputTokens)
                })
            })
        }
    }

    private fun streamAnthropic(out: OutputStream, reply: Reply, inputTokens: Long, model: String) {
        fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) =
            out.event(buildJsonObject { put("type", type); fill() }, type)
        event("message_start") {
            put("message", buildJsonObject {
                put("id", "msg_stand_in"); put("type", "message"); put("role", "assistant"); put("model", model)
                put("content", JsonArray(emptyList()))
                put("usage", buildJsonObject { put("input_tokens", inputTokens); put("output_tokens", 1) })
            })
        }
        fun blockStart(index: Int, block: JsonObject) = event("content_block_start") { put("index", index); put("content_block", block) }
        fun blockDelta(index: Int, delta: JsonObject) = event("content_block_delta") { put("index", index); put("delta", delta) }
        fun blockStop(index: Int) = event("content_block_stop") { put("index", index) }
        var outputTokens = 0L
        val stopReason: String
        when (reply) {
            is Reply.Text -> {
                blockStart(0, buildJsonObject { put("type", "thinking"); put("thinking", "") })
                for (word in words(reply.thinking)) {
                    blockDelta(0, buildJsonObject { put("type", "thinking_delta"); put("thinking", word) })
                    outputTokens++; pause(reply.delayMs)
                }
                blockDelta(0, buildJsonObject { put("type", "signature_delta"); put("signature", "stand-in-signature") })
                blockStop(0)
                blockStart(1, buildJsonObject { put("type", "text"); put("text", "") })
                for (word in words(reply.text)) {
                    blockDelta(1, buildJsonObject { put("type", "text_delta"); put("text", word) })
                    outputTokens++; pause(reply.delayMs)
                }
                blockStop(1)
                stopReason = "end_turn"
            }
            is Reply.ToolCall -> {
                blockStart(0, buildJsonObject {
                    put("type", "tool_use"); put("id", "toolu_stand_in_${callIds.incrementAndGet()}"); put("name", reply.name)
                    put("input", JsonObject(emptyMap()))
                })
                blockDelta(0, buildJsonObject { put("type", "input_json_delta"); put("partial_json", reply.argumentsJson) })
                blockStop(0)
                outputTokens = 10
                stopReason = "tool_use"
            }
            is Reply.Cut -> {
                blockStart(0, buildJsonObject { put("type", "text"); put("text", "") })
                for (word in words(reply.text)) blockDelta(0, buildJsonObject { put("type", "text_delta"); put("text", word) })
                return
            }
        }
        event("message_delta") {
            put("delta", buildJsonObject { put("stop_reason", stopReason) })
            put("usage", buildJsonObject { put("output_tokens", outputTokens) })
        }
        event("message_stop")
    }

    private fun streamGemini(out: OutputStream, reply: Reply, inputTokens: Long) {
        fun chunk(part: JsonObject?, finish: String? = null, outputTokens: Long? = null) = buildJsonObject {
            put("candidates", buildJsonArray {
                add(buildJsonObject {
                    put("content", buildJsonObject {
                        put("role", "model")
                        put("parts", buildJsonArray { if (part != null) add(part) })
                    })
                    if (finish != null) put("finishReason", finish)
                    put("index", 0)
                })
            })
            if (outputTokens != null) put("usageMetadata", buildJsonObject {
                put("promptTokenCount", inputTokens)
                put("candidatesTokenCount", outputTokens)
                put("totalTokenCount", inputTokens + outputTokens)
            })
            put("modelVersion", "gemini-stand-in")
        }
        when (reply) {
            is Reply.Text -> {
                var outputTokens = 0L
                for (word in words(reply.thinking)) {
                    out.event(chunk(buildJsonObject { put("text", word); put("thought", true) })); outputTokens++; pause(reply.delayMs)
                }
                for (word in words(reply.text)) {
                    out.event(chunk(buildJsonObject { put("text", word) })); outputTokens++; pause(reply.delayMs)
                }
                out.event(chunk(null, "STOP", outputTokens))
            }
            is Reply.ToolCall -> out.event(chunk(buildJsonObject {
                put("functionCall", buildJsonObject {
                    put("name", reply.name)
                    put("args", Json.parseToJsonElement(reply.argumentsJson))
                })
                put("thoughtSignature", "stand-in-signature")
            }, "STOP", 10))
            is Reply.Cut -> for (word in words(reply.text)) out.event(chunk(buildJsonObject { put("text", word) }))
        }
    }

    // ---- plain JSON answers ----

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun notFound(exchange: HttpExchange) =
        sendJson(exchange, 404, errorBody("No stand-in route for ${exchange.requestURI.path}"))

    private fun errorBody(message: String) = buildJsonObject {
        put("error", buildJsonObject { put("message", message); put("type", "stand_in_error") })
    }

    private fun openAiModels() = buildJsonObject {
        put("object", "list")
        put("data", buildJsonArray {
            for ((id, name) in listOf("stand-in-model" to "Stand-in Model", "stand-in-model-large" to "Stand-in Model Large",
                "stand-in/free-model:free" to "Stand-in Free Model")) add(buildJsonObject {
                put("id", id); put("object", "model"); put("owned_by", "stand-in"); put("name", name)
                put("context_length", 128_000)
            })
        })
    }

    private fun anthropicModels() = buildJsonObject {
        put("data", buildJsonArray {
            add(buildJsonObject {
                put("type", "model"); put("id", "claude-stand-in"); put("display_name", "Claude Stand-in")
                put("created_at", "2026-01-01T00:00:00Z"); put("max_input_tokens", 200_000); put("max_tokens", 32_000)
            })
        })
        put("has_more", false)
        put("first_id", "claude-stand-in")
        put("last_id", "claude-stand-in")
    }

    private fun geminiModels() = buildJsonObject {
        put("models", buildJsonArray {
            add(buildJsonObject {
                put("name", "models/gemini-stand-in"); put("displayName", "Gemini Stand-in")
                put("inputTokenLimit", 1_000_000); put("outputTokenLimit", 65_536)
                put("supportedGenerationMethods", buildJsonArray { add("generateContent"); add("streamGenerateContent") })
            })
        })
    }

    private fun chatGptModels() = buildJsonObject {
        put("models", buildJsonArray {
            add(buildJsonObject {
                put("slug", "gpt-stand-in"); put("display_name", "GPT Stand-in"); put("visibility", "list")
                put("context_window", 272_000)
            })
        })
    }
}
