package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentToolDefinition
import kotlinx.serialization.Serializable

/** The kinds of provider; [defaultBaseUrl] fills a new config's base URL. */
@Serializable
enum class ProviderType(val defaultBaseUrl: String) {
    OpenAiCompatible(""),
    OpenAi("https://api.openai.com/v1"),
    Anthropic("https://api.anthropic.com/v1"),
    Gemini("https://generativelanguage.googleapis.com/v1beta"),
    OpenRouter("https://openrouter.ai/api/v1"),
    ChatGptPlan("https://chatgpt.com/backend-api/codex"),
}

/** A stored provider connection (the key is in SecretStore); token limits per model id. */
@Serializable
data class ProviderConfig(
    val id: String = "",
    val name: String = "",
    val type: ProviderType = ProviderType.OpenAiCompatible,
    val baseUrl: String = "",
    val model: String = "",
    val headers: List<ProviderHeader> = emptyList(),
    val reasoning: ReasoningLevel = ReasoningLevel.Default,
    val modelTokenSettings: Map<String, ModelTokenSettings> = emptyMap(),
)

/** One model request: the system prompt, the transcript and the tools offered. */
data class AgentRequest(
    val model: String,
    val system: String,
    val messages: List<AgentMessage>,
    val tools: List<AgentToolDefinition> = emptyList(),
    val reasoning: ReasoningLevel = ReasoningLevel.Default,
)
