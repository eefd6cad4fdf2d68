/*
 * Internal enum naming three thinking modes: Unsupported, Manual and Adaptive.
 */
package com.rennolia.rivet.provider

internal enum class AnthropicThinkingMode {
    Unsupported,
    Manual,
    Adaptive,
}
