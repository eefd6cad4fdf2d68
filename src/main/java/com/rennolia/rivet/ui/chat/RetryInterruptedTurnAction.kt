/*
 * Wraps the view model's retryInterruptedTurn call as a no-argument function value, making one
 * call per invoke.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel

private class RetryInterruptedTurnAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryInterruptedTurn()
    }
}
