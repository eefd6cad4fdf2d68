package com.rennolia.rivet.ui.history

import androidx.compose.runtime.MutableState

import com.rennolia.rivet.storage.CodingSessionHeader

/**
 * Opens the rename dialog for [session], prefilled with its current title.
 */
internal class RenameSessionAction(
    private val session: CodingSessionHeader,
    private val renameTitle: MutableState<String>,
    private val renameId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Prefills the edit field. Setting the id is what opens the dialog for this session.
        renameTitle.value = session.title
        renameId.value = session.id
    }
}
