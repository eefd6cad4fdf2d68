package com.rennolia.rivet.provider

/**
 * [config] switched to the listed [model]. A reasoning level the new model doesn't offer falls
 * back to Default.
 */
fun selectListedModel(config: ProviderConfig, model: ModelInfo): ProviderConfig {
    val next = config.copy(model = model.id)
    return if (next.reasoning in offeredReasoning(next)) next else next.copy(reasoning = ReasoningLevel.Default)
}
