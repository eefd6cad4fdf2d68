package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy list item forwarding the status label and start value to LiveStatusRow.
 */
internal class LiveStatus(
    private val statusLabel: String,
    private val start: Long,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        LiveStatusRow(statusLabel, start)
    }
}
