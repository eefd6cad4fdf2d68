package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StreamingText(
    private val streamingText: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Partial streamed text passes through displaySafeText before display.
        AssistantMessage(displaySafeText(streamingText), true)
    }
}
