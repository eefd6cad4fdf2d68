package com.rennolia.rivet.ui.history

import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.storage.CodingSessionHeader

/**
 * Resumes [session] and then closes the history screen, if a close callback is given.
 */
internal class ResumeSessionAction(
    private val viewModel: ChatViewModel,
    private val session: CodingSessionHeader,
    private val onClose: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // Resume is requested before closing. With a null onClose the screen stays open.
        viewModel.resumeSession(session.id)
        onClose?.invoke()
    }
}
