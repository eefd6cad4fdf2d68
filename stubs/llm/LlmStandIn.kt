/*
 * Stand-in for the LLM providers' servers: one local HTTP server on 127.0.0.1 (JDK HttpServer)
 * speaking the wire formats of Rivet's clients, each under its own prefix (a provider's base URL):
 *   OpenAI, OpenRouter, OpenAI-compatible  <base>/openai/v1      chat/completions (SSE), responses (SSE), models
 *   Anthropic                              <base>/anthropic/v1   messages (SSE), models
 *   Gemini                                 <base>/gemini/v1beta  models/{model}:streamGenerateContent (SSE), models
 *   ChatGPT plan                           <base>/chatgpt        responses (SSE), models ({"models":[...]})
 * Any API key is accepted. It answers by a fixed rule from the request's last message, the app's
 * project instructions ("Project instructions: ..." context) left out:
 *   - a user message `call <tool_name> <json>` yields that tool call (arguments {} when <json> is absent or bad);
 *   - after a tool result it answers with text quoting the result;
 *   - otherwise text built from the last user message, with a thinking/reasoning part first.
 * Failures on demand: `fail` (or `fail <status>`) answers HTTP 500 (or that status) with a JSON
 * error; `cut` streams part of a reply without its completion event; `slow <text>` streams slowly;
 * `limit` ends a Responses stream in response.failed with the plan's usage-limit code.
 * Start it with LlmStandIn.start() (any free port).
 */
package com.rennolia.rivet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class LlmStandIn private constructor(private val server: HttpServer) {
    private val base get() = "http://127.0.0.1:${server.address.port}"
    val openAiBaseUrl get() = "$base/openai/v1"
    val anthropicBaseUrl get() = "$base/anthropic/v1"
    val geminiBaseUrl get() = "$base/gemini/v1beta"
    val chatGptBaseUrl get() = "$base/chatgpt"

    /** Request bodies served so far, newest last. */
    val requestBodies: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val callIds = AtomicInteger()

    fun stop() = server.stop(0)

    companion object {
        fun start(): LlmStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "llm-stand-in").apply { isDaemon = true } }
            return LlmStandIn(server).also { s -> server.createContext("/") { s.handle(it) }; server.start() }
        }
    }

    private enum class Format { ChatCompletions, Responses, Anthropic, Gemini }

    /** The last message: a tool result of [tool], or user text. */
    private class Ask(val tool: String?, val text: String)

    private class Reply(
        val thinking: String = "",
        val text: String = "",
        val tool: Pair<String, String>? = null,
        val complete: Boolean = true,
        val delayMs: Long = 20,
        val limited: Boolean = false,
    ) {
        val outputTokens = if (tool != null) 10L else (words(thinking).size + words(text).size).toLong()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimEnd('/')
            val body = exchange.requestBody.readBytes().decodeToString()
            if (body.isNotEmpty()) requestBodies += body
            val json = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            val prefix = path.substringAfter('/').substringBefore('/')
            val format = when {
                path.endsWith("/models") -> return sendJson(exchange, 200, models(prefix))
                prefix == "anthropic" -> Format.Anthropic.takeIf { path.endsWith("/messages") }
                prefix == "gemini" -> Format.Gemini.takeIf { path.endsWith(":streamGenerateContent") }
                path.endsWith("/responses") -> Format.Responses
                prefix != "chatgpt" && path.endsWith("/chat/completions") -> Format.ChatCompletions
                else -> null
            } ?: return sendJson(exchange, 404, errorBody("No stand-in route for $path"))
            reply(exchange, format, json ?: return sendJson(exchange, 400, errorBody("request body is not a JSON object")))
        } catch (_: java.io.IOException) {
            // The client went away (e.g. Stop).
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, format: Format, request: JsonObject) {
        val ask = ask(format, withoutInstructions(request) as JsonObject)
        val text = ask.text.trim()
        val call = Regex("""^call\s+(\S+)\s*(.*)$""", RegexOption.DOT_MATCHES_ALL).find(text)
        val fail = Regex("""^fail(?:\s+(\d{3}))?$""").find(text)
        val reply = when {
            ask.tool != null ->
                Reply("The tool ${ask.tool} answered; quoting it.", "Tool ${ask.tool} returned: \"${ask.text.take(2_000)}\"")
            call != null -> Reply(tool = call.groupValues[1] to toolArguments(call.groupValues[2]))
            fail != null -> {
                val status = fail.groupValues[1].toIntOrNull() ?: 500
                return sendJson(exchange, status, errorBody("Stand-in failure (HTTP $status)."))
            }
            text == "limit" && format == Format.Responses -> Reply(limited = true)
            text == "cut" -> Reply(text = "This reply is cut short", complete = false, delayMs = 0)
            text.startsWith("slow ") -> Reply("Thinking slowly.", "Slow reply: ${text.removePrefix("slow ")}", delayMs = 400)
            else -> Reply("Thinking about \"$text\".", "Stand-in reply to: $text")
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        val input = request.toString().length / 4L
        val callId = "call_${callIds.incrementAndGet()}"
        when (format) {
            Format.ChatCompletions -> streamChatCompletions(out, reply, input, callId)
            Format.Responses -> streamResponses(out, reply, input, callId)
            Format.Anthropic -> streamAnthropic(out, reply, input, callId, request["model"].s ?: "claude-stand-in")
            Format.Gemini -> streamGemini(out, reply, input)
        }
    }

    private fun toolArguments(raw: String): String =
        (runCatching { Json.parseToJsonElement(raw.trim()) }.getOrNull() as? JsonObject ?: JsonObject(emptyMap())).toString()

    // ---- reading the last message of each format ----

    private val JsonElement?.s get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    private val JsonElement?.o get() = this as? JsonObject
    private val JsonElement?.list get() = (this as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /** [element] less the app's project instructions (messages, blocks or parts): a model answers what the user wrote. */
    private fun withoutInstructions(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { withoutInstructions(it.value) })
        is JsonArray -> JsonArray(element.filterNot { item ->
            item.o?.let { it["content"].s ?: it["text"].s }?.startsWith("Project instructions: ") == true
        }.map(::withoutInstructions))
        else -> element
    }

    /** A content that is a string, or an array of parts with text. */
    private fun contentText(content: JsonElement?): String = content.s
        ?: if (content is JsonArray) content.list.mapNotNull { it["text"].s ?: it["content"].s }.joinToString("")
        else content?.toString().orEmpty()

    private fun ask(format: Format, request: JsonObject): Ask = when (format) {
        Format.ChatCompletions -> {
            val messages = request["messages"].list
            val last = messages.lastOrNull() ?: JsonObject(emptyMap())
            if (last["role"].s == "tool") Ask(
                messages.flatMap { it["tool_calls"].list }.firstOrNull { it["id"].s == last["tool_call_id"].s }
                    ?.get("function").o?.get("name").s ?: "tool",
                contentText(last["content"]),
            ) else Ask(null, contentText(messages.lastOrNull { it["role"].s == "user" }?.get("content")))
        }
        Format.Responses -> {
            val items = request["input"].list
            val last = items.lastOrNull() ?: JsonObject(emptyMap())
            when {
                request["input"].s != null -> Ask(null, request["input"].s!!)
                last["type"].s == "function_call_output" -> Ask(
                    items.firstOrNull { it["type"].s == "function_call" && it["call_id"].s == last["call_id"].s }
                        ?.get("name").s ?: "tool",
                    contentText(last["output"]),
                )
                else -> Ask(null, contentText(items.lastOrNull { it["role"].s == "user" }?.get("content")))
            }
        }
        Format.Anthropic -> {
            val messages = request["messages"].list
            val last = messages.lastOrNull()
            val result = last?.get("content").list.lastOrNull { it["type"].s == "tool_result" }
            if (result != null) Ask(
                messages.flatMap { it["content"].list }.firstOrNull { it["type"].s == "tool_use" && it["id"].s == result["tool_use_id"].s }
                    ?.get("name").s ?: "tool",
                contentText(result["content"]),
            ) else Ask(null, contentText(last?.get("content")))
        }
        Format.Gemini -> {
            val parts = request["contents"].list.lastOrNull()?.get("parts").list
            val response = parts.lastOrNull { it["functionResponse"] != null }?.get("functionResponse").o
            if (response != null) Ask(
                response["name"].s ?: "tool",
                response["response"].o.let { it?.get("content").s ?: it?.toString().orEmpty() },
            ) else Ask(null, parts.mapNotNull { it["text"].s }.joinToString(""))
        }
    }

    // ---- streaming each format ----

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(
        pairs.filter { it.second != null }.associate { (key, value) ->
            key to when (value) {
                is JsonElement -> value
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    private fun arr(vararg items: JsonElement?) = JsonArray(items.filterNotNull())

    private fun OutputStream.send(data: JsonElement, name: String? = null) {
        write(((if (name != null) "event: $name\n" else "") + "data: $data\n\n").toByteArray())
        flush()
    }

    /** Streams each word of [text] through [send], pausing [Reply.delayMs] between them. */
    private fun Reply.each(text: String, send: (String) -> Unit) = words(text).forEach { send(it); Thread.sleep(delayMs) }

    private fun streamChatCompletions(out: OutputStream, reply: Reply, input: Long, callId: String) {
        fun chunk(delta: JsonObject, finish: String? = null) =
            out.send(obj("choices" to arr(obj("index" to 0, "delta" to delta, "finish_reason" to finish))))
        reply.each(reply.thinking) { chunk(obj("reasoning_content" to it)) }
        reply.each(reply.text) { chunk(obj("content" to it)) }
        reply.tool?.let { (name, arguments) ->
            val function = obj("name" to name, "arguments" to "")
            chunk(obj("tool_calls" to arr(obj("index" to 0, "id" to callId, "type" to "function", "function" to function))))
            chunk(obj("tool_calls" to arr(obj("index" to 0, "function" to obj("arguments" to arguments)))))
        }
        if (!reply.complete) return
        chunk(obj(), if (reply.tool != null) "tool_calls" else "stop")
        val usage = obj("prompt_tokens" to input, "completion_tokens" to reply.outputTokens, "total_tokens" to input + reply.outputTokens)
        out.send(obj("choices" to arr(), "usage" to usage))
        out.write("data: [DONE]\n\n".toByteArray())
    }

    private fun streamResponses(out: OutputStream, reply: Reply, input: Long, callId: String) {
        fun event(type: String, vararg fields: Pair<String, Any?>) = out.send(obj("type" to type, *fields), type)
        event("response.created", "response" to obj("id" to "resp_stand_in", "status" to "in_progress"))
        if (reply.limited) {
            val error = obj("code" to "subscription_sharing_usage_limit_exceeded", "message" to "Usage limit reached.")
            return event("response.failed", "response" to obj("id" to "resp_stand_in", "status" to "failed", "error" to error))
        }
        reply.each(reply.thinking) { event("response.reasoning_summary_text.delta", "output_index" to 0, "delta" to it) }
        reply.each(reply.text) { event("response.output_text.delta", "output_index" to 1, "delta" to it) }
        reply.tool?.let { (name, arguments) ->
            fun item(args: String) = obj("type" to "function_call", "call_id" to callId, "name" to name, "arguments" to args)
            event("response.output_item.added", "output_index" to 0, "item" to item(""))
            event("response.function_call_arguments.delta", "output_index" to 0, "delta" to arguments)
            event("response.output_item.done", "output_index" to 0, "item" to item(arguments))
        }
        if (!reply.complete) return
        if (reply.tool == null) event("response.output_text.done", "output_index" to 1, "text" to reply.text)
        val usage = obj("input_tokens" to input, "output_tokens" to reply.outputTokens, "total_tokens" to input + reply.outputTokens)
        event("response.completed", "response" to obj("id" to "resp_stand_in", "status" to "completed", "usage" to usage))
    }

    private fun streamAnthropic(out: OutputStream, reply: Reply, input: Long, callId: String, model: String) {
        fun event(type: String, vararg fields: Pair<String, Any?>) = out.send(obj("type" to type, *fields), type)
        val usage = obj("input_tokens" to input, "output_tokens" to 1)
        event("message_start", "message" to obj("id" to "msg_stand_in", "type" to "message", "role" to "assistant",
            "model" to model, "content" to arr(), "usage" to usage))
        var index = 0
        fun block(start: JsonObject, stop: Boolean = true, deltas: () -> Unit) {
            event("content_block_start", "index" to index, "content_block" to start)
            deltas()
            if (stop) event("content_block_stop", "index" to index++)
        }
        fun delta(vararg fields: Pair<String, Any?>) = event("content_block_delta", "index" to index, "delta" to obj(*fields))
        if (reply.thinking.isNotEmpty()) block(obj("type" to "thinking", "thinking" to "")) {
            reply.each(reply.thinking) { delta("type" to "thinking_delta", "thinking" to it) }
            delta("type" to "signature_delta", "signature" to "stand-in-signature")
        }
        val tool = reply.tool
        if (tool == null) block(obj("type" to "text", "text" to ""), reply.complete) {
            reply.each(reply.text) { delta("type" to "text_delta", "text" to it) }
        } else block(obj("type" to "tool_use", "id" to callId, "name" to tool.first, "input" to obj())) {
            delta("type" to "input_json_delta", "partial_json" to tool.second)
        }
        if (!reply.complete) return
        event("message_delta", "delta" to obj("stop_reason" to if (tool != null) "tool_use" else "end_turn"),
            "usage" to obj("output_tokens" to reply.outputTokens))
        event("message_stop")
    }

    private fun streamGemini(out: OutputStream, reply: Reply, input: Long) {
        fun chunk(part: JsonObject?, finish: String? = null, usage: JsonObject? = null) = out.send(obj(
            "candidates" to arr(obj("content" to obj("role" to "model", "parts" to arr(part)), "finishReason" to finish, "index" to 0)),
            "usageMetadata" to usage,
            "modelVersion" to "gemini-stand-in",
        ))
        reply.each(reply.thinking) { chunk(obj("text" to it, "thought" to true)) }
        reply.each(reply.text) { chunk(obj("text" to it)) }
        reply.tool?.let { (name, arguments) ->
            chunk(obj("functionCall" to obj("name" to name, "args" to Json.parseToJsonElement(arguments)), "thoughtSignature" to "stand-in-signature"))
        }
        if (!reply.complete) return
        chunk(null, "STOP", obj("promptTokenCount" to input, "candidatesTokenCount" to reply.outputTokens,
            "totalTokenCount" to input + reply.outputTokens))
    }

    // ---- plain JSON answers ----

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun errorBody(message: String) = obj("error" to obj("message" to message, "type" to "stand_in_error"))

    private fun models(prefix: String) = when (prefix) {
        "anthropic" -> obj("data" to arr(obj("type" to "model", "id" to "claude-stand-in", "display_name" to "Claude Stand-in",
            "max_input_tokens" to 200_000, "max_tokens" to 32_000)), "has_more" to false)
        "gemini" -> obj("models" to arr(obj("name" to "models/gemini-stand-in", "displayName" to "Gemini Stand-in",
            "inputTokenLimit" to 1_000_000, "outputTokenLimit" to 65_536,
            "supportedGenerationMethods" to arr(JsonPrimitive("generateContent"), JsonPrimitive("streamGenerateContent")))))
        "chatgpt" -> obj("models" to arr(obj("slug" to "gpt-stand-in", "display_name" to "GPT Stand-in", "visibility" to "list",
            "context_window" to 272_000)))
        else -> obj("object" to "list", "data" to JsonArray(listOf("stand-in-model" to "Stand-in Model",
            "stand-in-model-large" to "Stand-in Model Large", "stand-in/free-model:free" to "Stand-in Free Model").map { (id, name) ->
            obj("id" to id, "object" to "model", "owned_by" to "stand-in", "name" to name, "context_length" to 128_000)
        }))
    }
}

private fun words(text: String): List<String> = Regex("""\S+\s*""").findAll(text).map { it.value }.toList()
