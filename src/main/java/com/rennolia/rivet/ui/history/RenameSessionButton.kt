package com.rennolia.rivet.ui.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.storage.CodingSessionHeader
import com.rennolia.rivet.ui.RivetOutlinedButton

/**
 * Confirm button of the rename dialog. Saves the edited title for [target] and closes
 * the dialog; enabled only while the title is not blank and actions are allowed.
 */
internal class RenameSessionButton(
    private val viewModel: ChatViewModel,
    private val target: CodingSessionHeader,
    private val renameTitle: MutableState<String>,
    private val renameId: MutableState<String?>,
    private val actionsEnabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The lambda reads renameTitle.value only when clicked. The remembered instance
        // therefore still sends the latest edited title without being rebuilt on each keystroke.
        val onClick = remember(viewModel, target, renameTitle, renameId) {
            {
                viewModel.renameSession(target.id, renameTitle.value)
                // Cleared after the rename call, because a null id closes the dialog.
                renameId.value = null
            }
        }
        RivetOutlinedButton(
            onClick = onClick,
            enabled = renameTitle.value.isNotBlank() && actionsEnabled,
            content = { Text("Rename") },
        )
    }
}
