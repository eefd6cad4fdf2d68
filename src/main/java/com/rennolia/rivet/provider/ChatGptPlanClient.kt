package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentResponse
import com.rennolia.rivet.agent.modelMessages

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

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
        http.quick().await(request).use { response ->
            if (!response.isSuccessful) throw httpError(response.code, response.errorText())
            val body = response.readBoundedBody() ?: throw ProviderError.InvalidResponse("no body")
            return parseChatGptModels(body)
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
        val body = buildJsonObject {
            put("model", request.model)
            if (request.system.isNotEmpty()) put("instructions", request.system)
            put("store", false)
            // Always streamed; [ResponsesAgentStream] folds the SSE events back
            // into the AgentResponse the loop expects.
            put("stream", true)
            put("input", buildJsonArray {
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
            responsesEffort(request.reasoning)?.let { put("reasoning", buildJsonObject { put("effort", it) }) }
            resolvedManualMaxOutputTokens(config, request.model)?.let { put("max_output_tokens", it) }
        }
        val httpRequest = base(Endpoints.openAiResponses(config.baseUrl))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val stream = ResponsesAgentStream(onReasoning, onDelta)
        http.responsesSse(httpRequest) { stream.accept(it) }
        return stream.response()
    }

    private fun base(url: String): Request.Builder {
        val builder = requestBuilder(url)
            .header("Authorization", "Bearer $accessToken")
        // Configured headers are applied last and replace any header of the same name.
        for (h in sanitized(config.headers)) builder.header(h.name, h.value)
        return builder
    }
}
