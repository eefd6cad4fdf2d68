package com.rennolia.rivet.provider

/**
 * A model offered by a provider, with optional token limits.
 *
 * [id] identifies the model; [label] is the text shown for it.
 */
data class ModelInfo(
    val id: String,
    val label: String,
    val inputLimitTokens: Int? = null,
    val anthropicMetadata: AnthropicModelMetadata? = null,
    /** Output/completion limit; not the same as the input limit. */
    val outputLimitTokens: Int? = null,
)
