/*
 * Lazy-list item that runs the streaming text through displaySafeText before passing it to
 * AssistantMessage.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun streamingText(
    streamingText: String,
): @Composable LazyItemScope.() -> Unit = {
    AssistantMessage(displaySafeText(streamingText), true)
}
