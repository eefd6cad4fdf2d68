/*
 * Turns project choosing into a no-argument callback. It holds the picker launcher, the view model
 * and the UI state, and hands all three to chooseProject each time it is invoked.
 */
package com.rennolia.rivet.ui.chat

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import com.rennolia.rivet.chat.ChatUiState
import com.rennolia.rivet.chat.ChatViewModel

class ChatScreenChooseProjectAction(
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val chatViewModel: ChatViewModel,
    private val state: State<ChatUiState>,
) : () -> Unit {
    override fun invoke() {
        // Passes the State holder itself rather than a snapshot of its value taken when this
        // action was built.
        chooseProject(picker, chatViewModel, state)
    }
}
