/*
 * Invoking it writes the session id into the shared deleteId state; the delete itself happens
 * elsewhere.
 */
package com.rennolia.rivet.ui.history

import androidx.compose.runtime.MutableState

import com.rennolia.rivet.storage.CodingSessionHeader

/**
 * Opens the delete confirmation for [session].
 */
internal class DeleteSessionAction(
    private val session: CodingSessionHeader,
    private val deleteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteId.value = session.id
    }
}
