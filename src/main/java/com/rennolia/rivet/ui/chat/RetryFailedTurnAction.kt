/*
 * Wraps the view model's retryFailedTurn call as a no-argument function value.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel

private class RetryFailedTurnAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryFailedTurn()
    }
}
