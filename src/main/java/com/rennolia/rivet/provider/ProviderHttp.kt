package com.rennolia.rivet.provider

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import kotlinx.serialization.json.JsonObject
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The shared client; streams may stay quiet a while, so reads wait up to two minutes. */
internal val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build()

/** The same client (same pool) with short timeouts, for small calls. */
internal fun OkHttpClient.quick(): OkHttpClient = newBuilder()
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(45, TimeUnit.SECONDS)
    .build()

/** Runs [request] without blocking; cancelling the coroutine cancels the call. */
internal suspend fun OkHttpClient.await(request: Request): Response = suspendCancellableCoroutine { cont ->
    val call = newCall(request)
    cont.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (cont.isActive) cont.resumeWithException(networkError(e))
        }

        override fun onResponse(call: Call, response: Response) {
            if (cont.isActive) cont.resume(response) else response.close()
        }
    })
}

/** A request builder for [url]; a URL OkHttp cannot parse is [ProviderError.InvalidBaseUrl]. */
internal fun requestBuilder(url: String): Request.Builder = try {
    Request.Builder().url(url)
} catch (_: IllegalArgumentException) {
    throw ProviderError.InvalidBaseUrl(url)
}

/** The body as text, or null without a body; more than [limit] bytes is [ProviderError.ResponseTooLarge]. */
internal fun Response.readBoundedBody(limit: Long = 8L * 1024 * 1024): String? {
    val source = body?.source() ?: return null
    if (source.request(limit + 1)) throw ProviderError.ResponseTooLarge()
    return source.buffer.readUtf8()
}

/** An unsuccessful response's detail: its JSON error message, else the body's start, else null. */
@JvmName("errorTextOf")
internal fun errorText(response: Response): String? = try {
    val raw = response.readBoundedBody(64L * 1024)?.trim().orEmpty()
    val root = parseJsonObject(raw)
    val fromJson = root?.let {
        val error = it["error"]
        error?.obj()?.get("message")?.str()
            ?: error?.str()
            ?: it["message"]?.str()
            ?: it["detail"]?.str()
            ?: error?.arr()?.firstOrNull()?.obj()?.get("error")?.obj()?.get("message")?.str()
    }
    (fromJson ?: raw).take(300).takeIf { it.isNotBlank() }
} catch (_: Exception) {
    null
}

internal fun Response.errorText(): String? = errorText(this)

/** Maps an unsuccessful HTTP status to its error. */
internal fun httpError(code: Int, detail: String?): ProviderError = when (code) {
    401, 403 -> ProviderError.Unauthorized(detail)
    404, 405 -> ProviderError.UnsupportedEndpoint(detail)
    429 -> ProviderError.RateLimited(detail)
    else -> ProviderError.Http(code, detail)
}

/** Maps a transport failure: a timeout or an unreachable provider. */
internal fun networkError(e: IOException): ProviderError = when (e) {
    is InterruptedIOException -> ProviderError.Timeout("network")
    else -> ProviderError.Unreachable(e.message)
}

internal fun requireEventStream(response: Response) {
    val type = response.body?.contentType()
    if (type == null || type.type != "text" || type.subtype != "event-stream") {
        throw ProviderError.InvalidResponse("not an event stream")
    }
}

internal fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L

/** The configured headers OkHttp accepts (token name, value without line breaks). */
internal fun sanitized(headers: List<ProviderHeader>): List<ProviderHeader> = headers.mapNotNull { header ->
    val name = header.name.trim()
    val value = header.value.trim()
    val nameOk = name.isNotEmpty() && name.all { it in '!'..'~' && it != ':' }
    val valueOk = value.all { it == '\t' || it in ' '..'~' || it.code > 0x7f }
    if (nameOk && valueOk) ProviderHeader(name, value) else null
}

/** Adds the configured headers last, so they win over same-named ones. */
internal fun Request.Builder.configuredHeaders(config: ProviderConfig): Request.Builder = apply {
    for (h in sanitized(config.headers)) header(h.name, h.value)
}

/** GETs a models list from [request] and parses it with [parse]. */
internal suspend fun fetchModels(request: Request.Builder, parse: (String) -> List<ModelInfo>): List<ModelInfo> =
    http.quick().await(request.get().build()).use { response ->
        if (!response.isSuccessful) throw httpError(response.code, response.errorText())
        parse(response.readBoundedBody() ?: throw ProviderError.InvalidResponse("no body"))
    }

/** The connection test of a client with a models list. */
internal suspend fun testByModels(listModels: suspend () -> List<ModelInfo>): TestResult = try {
    TestResult(true, "Reachable and authenticated. ${listModels().size} models listed.")
} catch (error: ProviderError) {
    if (error is ProviderError.UnsupportedEndpoint) TestResult(
        false, "Provider reachable, but does not expose a model list. Set the model manually.",
    )
    else TestResult(false, error.text())
}

/** POSTs [body] and passes each event of the SSE answer to [onEvent]. */
internal suspend fun postSse(request: Request.Builder, body: JsonObject, onEvent: (String) -> Unit) =
    http.responsesSse(request.post(body.toString().toRequestBody("application/json".toMediaType())).build(), onEvent = onEvent)
