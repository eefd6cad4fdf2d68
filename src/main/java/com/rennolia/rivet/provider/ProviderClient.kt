/*
 * Shared surface for talking to a model provider, plus a factory that picks the concrete client
 * from the config's type.
 */
package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentResponse

interface ProviderClient {
    suspend fun listModels(): List<ModelInfo>
    /**
     * onReasoning defaults to a no-op, so callers that want only the answer text can pass just
     * onDelta.
     */
    suspend fun streamAgent(
        request: AgentRequest,
        onReasoning: (String) -> Unit = {},
        onDelta: (String) -> Unit,
    ): AgentResponse
    suspend fun testConnection(): TestResult
}

fun providerClient(config: ProviderConfig, apiKey: String): ProviderClient = when (config.type) {
    ProviderType.ChatGptPlan -> ChatGptPlanClient(config, apiKey)
    ProviderType.Anthropic -> AnthropicClient(config, apiKey)
    ProviderType.Gemini -> GeminiClient(config, apiKey)
    ProviderType.OpenAi, ProviderType.OpenRouter, ProviderType.OpenAiCompatible ->
        OpenAiCompatibleClient(config, apiKey)
}
