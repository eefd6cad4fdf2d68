package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel

/**
 * Works as a plain callback and starts a new chat session on the view model when invoked.
 */
class ChatScreenNewSessionAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.newSession()
    }
}
