package com.rennolia.rivet.provider

import kotlinx.serialization.json.JsonObject

/** What Rivet knows of an Anthropic model beyond its limits: how it thinks. */
@ConsistentCopyVisibility
data class AnthropicModelMetadata internal constructor(
    internal val thinkingMode: AnthropicThinkingMode,
)

/** The manual output limit set for [model] in [config], if any. */
internal fun resolvedManualMaxOutputTokens(config: ProviderConfig, model: String): Int? =
    config.modelTokenSettings[model]?.manualMaxOutputTokens?.takeIf { it > 0 }

private fun JsonObject.firstPositive(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { key -> this[key]?.int()?.takeIf { it > 0 } }

/** The context window a models-list entry states, under any name providers use. */
internal fun extractModelContextWindow(item: JsonObject): Int? =
    item.firstPositive(
        "context_window", "context_length", "max_context_window", "max_context_length",
        "max_input_tokens", "input_token_limit", "inputTokenLimit",
    ) ?: item["top_provider"]?.obj()?.firstPositive("context_length")

/** The output limit a models-list entry states, under any name providers use. */
internal fun extractModelOutputLimit(item: JsonObject): Int? =
    item.firstPositive(
        "max_output_tokens", "output_token_limit", "outputTokenLimit", "max_completion_tokens", "max_tokens",
    ) ?: item["top_provider"]?.obj()?.firstPositive("max_completion_tokens")

/** How an Anthropic model thinks: from the list entry's capabilities when given, else by its id. */
internal fun anthropicThinkingMode(model: String, item: JsonObject? = null): AnthropicThinkingMode {
    val thinking = item?.get("capabilities")?.obj()?.get("thinking")?.obj()
    if (thinking != null) {
        val types = thinking["types"]?.obj()
        val supported = { key: String -> types?.get(key)?.obj()?.get("supported")?.toString() == "true" }
        return when {
            supported("adaptive") -> AnthropicThinkingMode.Adaptive
            thinking["supported"]?.toString() == "true" || supported("enabled") -> AnthropicThinkingMode.Manual
            else -> AnthropicThinkingMode.Unsupported
        }
    }
    val id = model.lowercase()
    return when {
        id.startsWith("claude-3-5") || id.startsWith("claude-3-haiku") || id.startsWith("claude-3-opus") ||
            id.startsWith("claude-3-sonnet") || id.startsWith("claude-2") || id.startsWith("claude-instant") ->
            AnthropicThinkingMode.Unsupported
        Regex("""claude-(opus|sonnet|haiku)-4-[0-5]\b.*""").matches(id) ||
            Regex("""claude-(opus|sonnet|haiku)-4(-\d{8})?""").matches(id) || id.startsWith("claude-3-7") ->
            AnthropicThinkingMode.Manual
        else -> AnthropicThinkingMode.Adaptive
    }
}

/** The reasoning levels a config's provider type takes; one entry means no choice. */
fun offeredReasoning(config: ProviderConfig): List<ReasoningLevel> = when (config.type) {
    ProviderType.ChatGptPlan -> listOf(
        ReasoningLevel.Default, ReasoningLevel.Low, ReasoningLevel.Medium, ReasoningLevel.High, ReasoningLevel.XHigh,
    )
    ProviderType.Anthropic -> when (anthropicThinkingMode(config.model)) {
        AnthropicThinkingMode.Unsupported -> listOf(ReasoningLevel.Default)
        AnthropicThinkingMode.Manual ->
            listOf(ReasoningLevel.Default, ReasoningLevel.Low, ReasoningLevel.Medium, ReasoningLevel.High)
        AnthropicThinkingMode.Adaptive -> listOf(
            ReasoningLevel.Default, ReasoningLevel.Low, ReasoningLevel.Medium, ReasoningLevel.High, ReasoningLevel.Max,
        )
    }
    ProviderType.OpenAi, ProviderType.OpenRouter, ProviderType.OpenAiCompatible, ProviderType.Gemini ->
        listOf(ReasoningLevel.Default, ReasoningLevel.Low, ReasoningLevel.Medium, ReasoningLevel.High)
}
