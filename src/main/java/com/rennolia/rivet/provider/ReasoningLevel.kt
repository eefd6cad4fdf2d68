package com.rennolia.rivet.provider

import kotlinx.serialization.Serializable

/**
 * How hard the model should "think" before answering, shared across providers.
 * [wireName] is the level's name as sent to a provider.
 */
@Serializable
enum class ReasoningLevel(val wireName: String) {
    /**
     * Default's wire name is "off". Serialization stores constant names, not wireName.
     */
    Default("off"),
    Low("low"),
    Medium("medium"),
    High("high"),
    XHigh("xhigh"),
    Max("max"),
    Ultra("ultra"),
}
