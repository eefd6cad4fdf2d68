package com.rennolia.rivet.ui.history

import androidx.compose.runtime.MutableState

import com.rennolia.rivet.storage.CodingSessionHeader

/**
 * Opens the rename dialog for [session], prefilled with its current title.
 */
internal class RenameSessionAction(
    private val session: CodingSessionHeader,
    private val titleDelegate: MutableState<String>,
    private val renameIdDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Prefills the edit field. Setting the id is what opens the dialog for this session.
        titleDelegate.value = session.title
        renameIdDelegate.value = session.id
    }
}
