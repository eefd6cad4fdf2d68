/*
 * Lazy-list item that forwards the in-progress reasoning to ThinkingBlock with true and the fixed
 * string "streaming".
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun streamingThinking(
    streamingReasoning: String,
): @Composable LazyItemScope.() -> Unit = {
    ThinkingBlock(streamingReasoning, true, "streaming")
}
