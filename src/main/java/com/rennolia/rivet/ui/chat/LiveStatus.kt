/*
 * Wraps LiveStatusRow as a lazy-list item, forwarding statusLabel and start unchanged.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun liveStatus(
    statusLabel: String,
    start: Long,
): @Composable LazyItemScope.() -> Unit = {
    LiveStatusRow(statusLabel, start)
}
