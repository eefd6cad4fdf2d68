/*
 * The History screen lists the saved conversations from ChatViewModel's ui state and hosts the
 * rename and delete dialogs. Three saveable holders carry the dialog state across recompositions
 * and configuration changes: renameId and deleteId name the session a dialog is open for, and
 * renameTitle holds the text being typed. These holders are handed to HistoryItemContent, which
 * builds each row, so the rows and the dialogs share them. While a turn is running, isRunning
 * turns actionsEnabled off, and that flag gates the row actions and both confirm buttons.
 */
package com.rennolia.rivet.ui.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.storage.CodingSessionHeader
import com.rennolia.rivet.ui.RivetOutlinedButton
import com.rennolia.rivet.ui.provider.MAX_WIDTH

/**
 * The History destination: every kept conversation, pinned ones first. A row opens its
 * conversation in the chat ([onOpenChat]); pin, rename (a dialog) and delete (after a
 * confirmation) act in place. Switching and changing sessions waits while a turn runs.
 */
@Composable
fun ConversationHistoryScreen(
    onOpenChat: () -> Unit,
    viewModel: ChatViewModel,
) {
    // Reading uiState.value below subscribes this composable, so the screen recomposes whenever
    // the session list or isRunning changes.
    val uiState = viewModel.uiState.collectAsState()
    // rememberSaveable keeps these values through rotation and process recreation. A non-null
    // renameId or deleteId is what makes its dialog appear.
    val renameTitle = rememberSaveable { mutableStateOf("") }
    val renameId = rememberSaveable { mutableStateOf<String?>(null) }
    val deleteId = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on viewModel, so the session list is refreshed once when the screen enters
    // composition, and again only if a different view model is passed in.
    LaunchedEffect(viewModel) { viewModel.refreshSessions() }

    val sessions: List<CodingSessionHeader> = uiState.value.sessions
    // Used for two of HistoryItemContent's arguments and for both dialogs' confirm buttons. When
    // isRunning is true, no pin, rename or delete can be confirmed.
    val actionsEnabled = !uiState.value.isRunning
    // Built on every recomposition from the current list and the shared dialog holders, then
    // called once per index inside the lazy list below.
    val itemContent = HistoryItemContent(
        sessions,
        actionsEnabled,
        false,
        viewModel,
        onOpenChat,
        renameTitle,
        renameId,
        deleteId,
        actionsEnabled,
        uiState,
    )

    // The dialog is driven by the id rather than a stored session, so it always works on the
    // latest copy of that session in the list.
    renameId.value?.let { id ->
        val target = sessions.find { it.id == id }
        if (target == null) {
            // The session went away while the dialog was open.
            renameId.value = null
        } else {
            // Kept across recompositions and rebuilt only when one of its keys changes, for
            // example when the session's header is replaced or actionsEnabled flips at the start
            // or end of a turn.
            val confirm = remember(viewModel, target, renameTitle, renameId, actionsEnabled) {
                RenameSessionButton(viewModel, target, renameTitle, renameId, actionsEnabled)
            }
            // Dismissing the dialog, whether by tapping outside or by Cancel, only clears
            // renameId. renameTitle keeps whatever text was typed.
            AlertDialog(
                onDismissRequest = { renameId.value = null },
                title = { Text("Rename conversation", style = MaterialTheme.typography.titleMedium) },
                text = {
                    OutlinedTextField(
                        value = renameTitle.value,
                        onValueChange = { renameTitle.value = it },
                        singleLine = true,
                        label = { Text("Title") },
                    )
                },
                confirmButton = { confirm() },
                dismissButton = {
                    TextButton(onClick = { renameId.value = null }) { Text("Cancel") }
                },
            )
        }
    }

    // Same pattern as rename: the dialog lives only while deleteId names a session that is still
    // in the list.
    deleteId.value?.let { id ->
        val target = sessions.find { it.id == id }
        if (target == null) {
            // Clearing the id here closes the dialog for good if the session is gone, for example
            // after the delete below has gone through and the list has refreshed.
            deleteId.value = null
        } else {
            // The confirm handler clears deleteId before calling deleteSession, so the dialog
            // closes at once and does not wait for the list to update.
            AlertDialog(
                onDismissRequest = { deleteId.value = null },
                title = { Text("Delete “${target.title}”?", style = MaterialTheme.typography.titleMedium) },
                text = {
                    Text(
                        "This conversation and its usage will be removed from this device.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                },
                confirmButton = {
                    RivetOutlinedButton(
                        onClick = {
                            deleteId.value = null
                            viewModel.deleteSession(target.id)
                        },
                        enabled = actionsEnabled,
                    ) { Text("Delete") }
                },
                dismissButton = {
                    TextButton(onClick = { deleteId.value = null }) { Text("Cancel") }
                },
            )
        }
    }

    // The Column pads for the status and navigation bars itself, so the header and list stay clear
    // of the system bars.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // The header is capped at MAX_WIDTH and centred, so on wide screens it lines up with the
        // list below it.
        Row(
            modifier = Modifier
                .widthIn(max = MAX_WIDTH)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(start = 4.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back control just calls onOpenChat, the same action a row uses to open a
            // conversation.
            IconButton(onClick = onOpenChat) { Text("<") }
            Text("History", style = MaterialTheme.typography.titleLarge)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.28f))
        // The empty message is drawn above the LazyColumn, which is still composed, with no items.
        if (sessions.isEmpty()) {
            Text(
                "No conversations yet.",
                modifier = Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The list shares the header's MAX_WIDTH cap and centring.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = MAX_WIDTH)
                .fillMaxSize()
                .align(Alignment.CenterHorizontally),
            contentPadding = PaddingValues(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 24.dp),
        ) {
            // Keying rows on the session id lets Compose keep each row's state when the order
            // changes, for example when pinning moves a row to the top. NullContentType gives
            // every row the same content type.
            items(
                count = sessions.size,
                key = { index -> sessions[index].id },
                contentType = ItemContentTypeProvider(NullContentType, sessions),
            ) { index ->
                itemContent(this, index)
            }
        }
    }
}
