/*
 * Wraps the view model's clearError call as a no-argument function value.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel

private class ClearErrorAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
