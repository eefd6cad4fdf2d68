package com.rennolia.rivet.ui.chat

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import com.rennolia.rivet.chat.ChatUiState
import com.rennolia.rivet.chat.ChatViewModel

/**
 * Opens the system folder picker (ACTION_OPEN_DOCUMENT_TREE) asking for a persistable read and
 * write grant; [picker]'s result goes to the view model. Nothing opens while a turn runs.
 */
internal fun chooseProject(
    picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    chatViewModel: ChatViewModel,
    state: State<ChatUiState>,
) {
    if (state.value.isRunning) return
    picker.launch(
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        ),
    )
}

/** Hands a picker result to the view model: the chosen tree URI, or null when cancelled. */
internal fun projectPicked(chatViewModel: ChatViewModel, result: ActivityResult) {
    val ok = result.resultCode == Activity.RESULT_OK
    chatViewModel.onProjectPicked(result.data?.data?.takeIf { ok }, result.data?.flags ?: 0)
}
