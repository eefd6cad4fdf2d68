package com.rennolia.rivet.ui.chat

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import com.rennolia.rivet.chat.ChatUiState
import com.rennolia.rivet.chat.ChatViewModel

/**
 * Function object that captures the State holder, not its value, so each invocation hands
 * chooseProject the holder as it stands then.
 */
class ChatScreenChooseProjectC(
    picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    chatViewModel: ChatViewModel,
    state: State<ChatUiState>,
) : () -> Unit {
    private val picker = picker
    private val chatViewModel = chatViewModel
    private val state = state
    override fun invoke() {
        chooseProject(picker, chatViewModel, state)
    }
}
