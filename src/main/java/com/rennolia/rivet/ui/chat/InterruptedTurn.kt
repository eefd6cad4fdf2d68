package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item for an interrupted turn; the retry and dismiss callbacks go straight to
 * InterruptedTurnRow.
 */
internal class InterruptedTurn(
    private val onRetryInterruptedTurn: () -> Unit,
    private val onDismissInterruptedTurn: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        InterruptedTurnRow(onRetryInterruptedTurn, onDismissInterruptedTurn)
    }
}
