/*
 * Wraps InterruptedTurnRow as a lazy-list item, passing the retry and dismiss callbacks through
 * unchanged and in that order.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun interruptedTurn(
    onRetryInterruptedTurn: () -> Unit,
    onDismissInterruptedTurn: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    InterruptedTurnRow(onRetryInterruptedTurn, onDismissInterruptedTurn)
}
