package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StreamingThinking(
    private val streamingReasoning: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Renders in-progress reasoning with the fixed arguments true and "streaming".
        ThinkingBlock(streamingReasoning, true, "streaming")
    }
}
