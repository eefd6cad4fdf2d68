package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel

/**
 * Function object so a click handler can start a new session on this view model.
 */
class ChatScreenNewSessionAction(viewModel: ChatViewModel) : () -> Unit {
    private val viewModel = viewModel
    override fun invoke() {
        viewModel.newSession()
    }
}
