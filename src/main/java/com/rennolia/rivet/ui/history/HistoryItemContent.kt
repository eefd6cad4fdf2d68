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
    private val items: List<Any?>,
    private val openEnabled: Boolean,
    private val embedded: Boolean,
    private val viewModel: ChatViewModel,
    private val onClose: (() -> Unit)?,
    private val titleDelegate: MutableState<String>,
    private val renameIdDelegate: MutableState<String?>,
    private val deleteIdDelegate: MutableState<String?>,
    private val actionsEnabled: Boolean,
    private val stateDelegate: State<ChatUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry in items must be a CodingSessionHeader, or this cast throws
        // ClassCastException.
        val session = items[index] as CodingSessionHeader
        // Reading the state here makes the row recompose when the current session changes.
        val current = stateDelegate.value.currentSessionId
        val isCurrent = session.id == current
        val openEnabled = openEnabled
        val embedded = embedded
        // Keyed on session, so a new header instance rebuilds the actions. Otherwise they would
        // keep acting on an old snapshot, for example an outdated pinned flag.
        val onOpen = remember(viewModel, session, onClose) {
            ResumeSessionAction(viewModel, session, onClose)
        }
        val onPinToggle = remember(viewModel, session) {
            PinSessionAction(viewModel, session)
        }
        val onRename = remember(titleDelegate, session, renameIdDelegate) {
            RenameSessionAction(session, titleDelegate, renameIdDelegate)
        }
        val onDelete = remember(deleteIdDelegate, session) {
            DeleteSessionAction(session, deleteIdDelegate)
        }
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
        // Drawn after every row, including the last one.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.25f),
        )
    }
}
