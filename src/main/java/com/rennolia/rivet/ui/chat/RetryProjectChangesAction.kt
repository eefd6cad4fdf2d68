/*
 * Wraps the view model's retryProjectChanges call as a no-argument function value, making one call
 * per invoke.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel

private class RetryProjectChangesAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryProjectChanges()
    }
}
