package com.rennolia.rivet.ui.chat

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import com.rennolia.rivet.chat.ChatUiState
import com.rennolia.rivet.chat.ChatViewModel

/** Opens the folder picker asking for a persistable read and write grant; not while a turn runs. */
internal fun chooseProject(
    picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    chatViewModel: ChatViewModel,
    state: State<ChatUiState>,
) {
    if (state.value.isRunning) return
    picker.launch(
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
        ),
    )
}

/** Hands the picker's result to the view model: the tree URI, or null when cancelled. */
internal fun projectPicked(chatViewModel: ChatViewModel, result: ActivityResult) {
    chatViewModel.onProjectPicked(result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK }, result.data?.flags ?: 0)
}
