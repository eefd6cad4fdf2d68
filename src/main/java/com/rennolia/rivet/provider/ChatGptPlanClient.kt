/*
 * Talks to the ChatGPT-plan backend over HTTP. listModels fetches and filters the model list,
 * testConnection reports on that call, and streamAgent turns an AgentRequest into a
 * Responses-style JSON body built from responsesInputItems, responsesEffort and the tool list. The
 * POST goes through responsesSse, which feeds each SSE data payload into a ResponsesAgentStream;
 * that stream's response() is read only after the stream ends. responsesSse bridges OkHttp's
 * asynchronous callback to a coroutine. A single AtomicBoolean is shared by the cancellation
 * handler, the failure path and the reader loop, so the continuation resumes at most once.
 */
package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentUsage
import com.rennolia.rivet.agent.modelMessages

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Client for the ChatGPT-plan connection. Requests carry the OAuth access
 * token (`Authorization: Bearer`) plus the configured custom headers. Reuses
 * [ResponsesAgentStream] and [responsesSse] so the agent loop sees the same
 * streaming input as the API Responses path.
 */
class ChatGptPlanClient(
    private val config: ProviderConfig,
    private val accessToken: String,
) : ProviderClient {

    override suspend fun listModels(): List<ModelInfo> {
        val request = base(Endpoints.openAiModels(config.baseUrl)).get().build()
        // use closes the response on every path; a non-success status is raised through httpError
        // and a missing body as InvalidResponse.
        http.quick().await(request).use { response ->
            if (!response.isSuccessful) throw httpError(response.code, response.errorText())
            val body = response.readBoundedBody() ?: throw ProviderError.InvalidResponse("no body")
            return parseChatGptModels(body)
        }
    }

    /**
     * Only ProviderError becomes a failed TestResult; any other exception propagates. With 3
     * models the message ends "3 models listed."
     */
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
        val body = buildJsonObject {
            put("model", request.model)
            // An empty system prompt omits the instructions key rather than sending an empty
            // string.
            if (request.system.isNotEmpty()) put("instructions", request.system)
            put("store", false)
            // Always streamed; [ResponsesAgentStream] folds the SSE events back
            // into the AgentResponse the loop expects.
            put("stream", true)
            put("input", buildJsonArray {
                // One message may become several items: an assistant turn with text and two tool
                // calls becomes three entries, in that order.
                for (message in modelMessages(request.messages)) {
                    responsesInputItems(message).forEach { add(it) }
                }
            })
            if (request.tools.isNotEmpty()) put("tools", buildJsonArray {
                for (tool in request.tools) add(buildJsonObject {
                    put("type", "function")
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", tool.parameters)
                })
            })
            // ReasoningLevel.Default maps to null, so no reasoning object is sent;
            // max_output_tokens is likewise added only when the resolver returns a value.
            responsesEffort(request.reasoning)?.let { put("reasoning", buildJsonObject { put("effort", it) }) }
            resolvedManualMaxOutputTokens(config, request.model)?.let { put("max_output_tokens", it) }
        }
        val httpRequest = base(Endpoints.openAiResponses(config.baseUrl))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val stream = ResponsesAgentStream(onReasoning, onDelta)
        // Returns only after the stream reached [DONE], ended, or failed, so response() then
        // reflects every event passed to accept.
        http.responsesSse(httpRequest) { stream.accept(it) }
        return stream.response()
    }

    private fun base(url: String): Request.Builder {
        // The bearer header is set before the configured ones, so a configured Authorization
        // header replaces the token.
        val builder = requestBuilder(url)
            .header("Authorization", "Bearer $accessToken")
        // Configured headers are applied last and replace any header of the same name.
        for (h in sanitized(config.headers)) builder.header(h.name, h.value)
        return builder
    }
}

internal fun responsesEffort(level: ReasoningLevel): String? = when (level) {
    ReasoningLevel.Default -> null
    ReasoningLevel.Low -> "low"
    ReasoningLevel.Medium -> "medium"
    ReasoningLevel.High -> "high"
    ReasoningLevel.XHigh -> "xhigh"
    ReasoningLevel.Max -> "max"
    ReasoningLevel.Ultra -> "ultra"
}

/** Parse a ChatGPT-plan models response (`{"models":[...]}`). */
@Throws(ProviderError.InvalidResponse::class)
fun parseChatGptModels(text: String): List<ModelInfo> =
    parseJsonObject(text)?.get("models")?.let(JsonElement::arr)?.asSequence()?.mapNotNull { element ->
        val item = element.obj() ?: return@mapNotNull null
        // Keeps a model only when visibility is exactly "list" and a slug is present; display_name
        // falls back to the slug. The first 2,000 kept models are sorted by lowercased id, so
        // "alpha" precedes "Beta". If the text is not an object, or any step of the chain yields
        // null, the call throws InvalidResponse.
        if (item["visibility"]?.str() != "list") return@mapNotNull null
        val id = item["slug"]?.str() ?: return@mapNotNull null
        ModelInfo(
            id,
            item["display_name"]?.str() ?: id,
            inputLimitTokens = extractModelContextWindow(item),
            outputLimitTokens = extractModelOutputLimit(item),
        )
    }?.take(2_000)?.sortedBy { it.id.lowercase() }?.toList()
        ?: throw ProviderError.InvalidResponse("not a JSON object")

internal fun responsesInputItems(message: AgentMessage): List<JsonObject> = when (message.role) {
    // Context messages have to be removed by modelMessages beforehand; reaching this branch raises
    // an error.
    AgentRole.Context -> throw ProviderError.InvalidResponse("unprojected internal context")
    AgentRole.User -> listOf(buildJsonObject { put("role", "user"); put("content", message.text) })

    AgentRole.Assistant -> buildList {
        // A turn that holds only tool calls sends no assistant message, just the function_call
        // items.
        if (message.text.isNotEmpty()) {
            add(buildJsonObject { put("role", "assistant"); put("content", message.text) })
        }
        message.toolCalls.forEach { call ->
            add(buildJsonObject {
                put("type", "function_call")
                put("call_id", call.id)
                put("name", call.name)
                put("arguments", call.arguments)
            })
        }
    }

    // Each tool result becomes its own function_call_output, paired through call_id with the
    // function_call that carried the same id.
    AgentRole.Tool -> message.toolResults.map { result ->
        buildJsonObject {
            put("type", "function_call_output")
            put("call_id", result.callId)
            put("output", result.content)
        }
    }
}

/**
 * Missing keys, negative values and non-integer numbers such as 1.5 all become null rather than a
 * count.
 */
private fun responsesUsageCount(obj: JsonObject, key: String): Long? =
    obj[key]?.jsonPrimitive?.longOrNull?.takeIf { it >= 0L }

/** Parse the top-level Responses `usage` object. All fields are optional and unknown is not zero. */
internal fun responsesUsage(usage: JsonObject): AgentUsage? {
    val input = responsesUsageCount(usage, "input_tokens")
    val output = responsesUsageCount(usage, "output_tokens")
    val total = responsesUsageCount(usage, "total_tokens")
    // A usage object with none of the three counts yields null instead of an all-zero usage.
    if (input == null && output == null && total == null) return null
    return AgentUsage(inputTokens = input, outputTokens = output, totalTokens = total)
}

/** Drive a Responses SSE request to terminal completion, passing each non-empty `data:` payload to [onEvent].
 *
 * Coroutine cancellation cancels the OkHttp call. [progressDeadlineMs] bounds the gap
 * between received SSE events: reaching exactly the deadline is allowed, crossing it is not.
 * The gap is checked only after a line arrives. */
suspend fun OkHttpClient.responsesSse(
    request: Request,
    progressDeadlineMs: Long = 120_000L,
    clockMillis: () -> Long = ::monotonicMillis,
    onEvent: (String) -> Unit,
): Unit = suspendCancellableCoroutine { cont ->
    val httpCall = newCall(request)
    // Set by whichever comes first: cancellation, network failure or the end of the stream. It
    // stops the reader loop and guards the single resume.
    val terminal = AtomicBoolean(false)

    cont.invokeOnCancellation {
        // Set before cancelling the call, so the reader stops forwarding events and the failure
        // that cancel triggers cannot resume the continuation.
        terminal.set(true)
        httpCall.cancel()
    }

    httpCall.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (terminal.compareAndSet(false, true)) cont.resumeWithException(networkError(e))
        }

        override fun onResponse(call: Call, response: Response) {
            response.use { resp ->
                val failure = try {
                    if (!resp.isSuccessful) throw httpError(resp.code, errorText(resp))
                    requireEventStream(resp)
                    val source = resp.body?.source()
                        ?: throw ProviderError.InvalidResponse("no body")
                    // Starts when the response arrives, so a silent gap before the first event is
                    // also bounded.
                    var lastEventAt = clockMillis()
                    var rawBytes = 0
                    while (!terminal.get()) {
                        val line = try {
                            // Okio throws EOFException both at the end of the stream and when no
                            // newline appears within 131,072 bytes; the buffer size check below
                            // tells the two cases apart.
                            source.readUtf8LineStrict(131_072L)
                        } catch (_: EOFException) {
                            if (source.buffer.size > 131_072L) throw ProviderError.ResponseTooLarge()
                            break
                        }
                        val receivedAt = clockMillis()
                        // Adds 2 per line for the terminator; e.g. "data: {}" counts 10 bytes, and
                        // the running total may not exceed 16,777,216.
                        rawBytes += line.toByteArray().size + 2
                        if (rawBytes > 16_777_216) throw ProviderError.ResponseTooLarge()
                        // Only a non-empty data payload counts as progress; event lines, comments
                        // and blank lines do not reset lastEventAt.
                        if (line.startsWith("data:")) {
                            val data = line.removePrefix("data:").trim()
                            if (data == "[DONE]") break
                            if (data.isNotEmpty()) {
                                if (!terminal.get()) onEvent(data)
                                lastEventAt = receivedAt
                                continue
                            }
                        }
                        // Example with the default deadline: last event at 1,000 ms and a
                        // keep-alive line at 121,001 ms give a gap of 120,001, which throws
                        // Timeout("progress").
                        if (receivedAt - lastEventAt > progressDeadlineMs) {
                            throw ProviderError.Timeout("progress")
                        }
                    }
                    null
                } catch (e: IOException) {
                    networkError(e)
                } catch (e: ProviderError) {
                    e
                } catch (_: Exception) {
                    // Also catches exceptions thrown by onEvent, so a payload the caller fails to
                    // handle surfaces as a malformed stream event.
                    ProviderError.InvalidResponse("malformed stream event")
                }
                // If cancellation already set terminal, this outcome is dropped because the
                // coroutine has already been cancelled.
                if (terminal.compareAndSet(false, true)) {
                    if (failure == null) cont.resume(Unit) else cont.resumeWithException(failure)
                }
            }
        }
    })
}
