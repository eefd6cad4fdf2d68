/*
 * Wraps the view model's dismissInterruptedTurn call as a no-argument function value, making one
 * call per invoke.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel

private class DismissInterruptedTurnAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissInterruptedTurn()
    }
}
