/*
 * Flips the session's pinned flag through the view model when invoked.
 */
package com.rennolia.rivet.ui.history

import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.storage.CodingSessionHeader

/**
 * Toggles the pinned flag of [session].
 */
internal class PinSessionAction(
    private val viewModel: ChatViewModel,
    private val session: CodingSessionHeader,
) : () -> Unit {
    override fun invoke() {
        // Negates the pinned value captured at construction, so a header holding false sends true.
        viewModel.setSessionPinned(session.id, !session.pinned)
    }
}
