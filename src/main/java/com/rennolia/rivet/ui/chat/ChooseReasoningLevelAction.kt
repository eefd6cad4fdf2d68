/*
 * Turns the view model's reasoning-level choice into a one-argument callback that forwards each
 * chosen level unchanged.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.provider.ReasoningLevel

private class ChooseReasoningLevelAction(
    private val viewModel: ChatViewModel,
) : (ReasoningLevel) -> Unit {
    override fun invoke(level: ReasoningLevel) {
        viewModel.chooseReasoningLevel(level)
    }
}
