/*
 * Serializable pair of optional manual token limits, both null by default.
 */
package com.rennolia.rivet.provider

import kotlinx.serialization.Serializable

@Serializable
data class ModelTokenSettings(
    val manualContextWindowTokens: Int? = null,
    val manualMaxOutputTokens: Int? = null,
)
