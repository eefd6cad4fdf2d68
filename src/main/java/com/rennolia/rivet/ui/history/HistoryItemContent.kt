/*
 * Composes one history row: takes the item at the given index, marks it current when its id
 * matches the UI state's current session id, builds remembered callback objects bound to that
 * session and the shared dialog states, and hands them to HistoryRow followed by a translucent
 * divider.
 */
package com.rennolia.rivet.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.rennolia.rivet.chat.ChatUiState
import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.storage.CodingSessionHeader

/**
 * Content of one row in the session history list: the session row with its
 * open, pin, rename and delete callbacks, followed by a faint divider.
 */
class HistoryItemContent(
    private val items: List<CodingSessionHeader>,
    private val openEnabled: Boolean,
    private val embedded: Boolean,
    private val viewModel: ChatViewModel,
    private val onClose: (() -> Unit)?,
    private val renameTitle: MutableState<String>,
    private val renameId: MutableState<String?>,
    private val deleteId: MutableState<String?>,
    private val actionsEnabled: Boolean,
    private val uiState: State<ChatUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list access throws.
        val session = items[index]
        // Reading uiState.value during composition subscribes this row, so its current marker
        // updates when the session switches.
        val current = uiState.value.currentSessionId
        val isCurrent = session.id == current
        // Each callback is keyed on exactly what it captures, so a new object is built only when
        // those values change; otherwise HistoryRow gets the same instances across recompositions.
        val onOpen = remember(viewModel, session, onClose) {
            ResumeSessionAction(viewModel, session, onClose)
        }
        val onPinToggle = remember(viewModel, session) {
            PinSessionAction(viewModel, session)
        }
        val onRename = remember(renameTitle, session, renameId) {
            RenameSessionAction(session, renameTitle, renameId)
        }
        val onDelete = remember(deleteId, session) {
            DeleteSessionAction(session, deleteId)
        }
        // Arguments are positional, so their order must match HistoryRow's parameter order.
        HistoryRow(
            session,
            isCurrent,
            openEnabled,
            embedded,
            onOpen,
            onPinToggle,
            onRename,
            onDelete,
            actionsEnabled,
        )
        // Drawn after every row, including the last.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.25f),
        )
    }
}
