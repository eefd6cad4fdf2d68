/*
 * Builds the chat screen from the view model's UI state flow and the provider list: a top bar,
 * then either a start panel or the transcript, then status rows, a model and autonomy row and the
 * composer, with dialogs drawn after the column so they sit over it. ChatScreen collects the state
 * once and hands the State holder itself to MessageList, InputBar and the project action, so their
 * lambdas read the value current when they run, while StatusRows collects the flow again on its
 * own. Which dialog or sheet is open lives in remembered screen state. The autonomy mode belongs
 * to the caller and is only mirrored onto the view model after each composition.
 */
package com.rennolia.rivet.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.agent.AgentToolLifecycle
import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.chat.ChatErrorAction
import com.rennolia.rivet.chat.ChatUiState
import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.chat.commandBusyReason
import com.rennolia.rivet.chat.liveStatusLabel
import com.rennolia.rivet.provider.ChatGptSignInSession
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.runtime.ManagedProcessStatus
import com.rennolia.rivet.ui.RivetOutlinedButton
import kotlinx.coroutines.launch

/**
 * The Chat destination: the transcript with the live reply, the composer, the project and model
 * pickers, the autonomy choice, approvals, Undo and the first-run start (OpenRouter key or
 * ChatGPT sign-in).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(
    onOpenSettings: () -> Unit,
    onOpenHistory: () -> Unit,
    autonomyMode: AutonomyMode,
    onAutonomyModeChange: (AutonomyMode) -> Unit,
    autonomySaving: Boolean,
    autonomyError: String?,
    onAutonomyErrorDismiss: () -> Unit,
    viewModel: ChatViewModel,
) {
    // Captured here because runChatGptSignIn runs in a coroutine, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    val providersViewModel = viewModel.providersViewModel
    // Both the holder and its value are kept: the value drives this composition, and the holder
    // goes to children and actions so a click reads the latest state, not the one captured when
    // the lambda was built.
    val stateHolder = viewModel.uiState.collectAsState()
    val state = stateHolder.value
    val providers by providersViewModel.listState.collectAsState()
    val processes by viewModel.managedProcesses.processes.collectAsState()
    val scope = rememberCoroutineScope()

    // The turn follows the mode the store holds.
    SideEffect { viewModel.autonomyMode = autonomyMode }

    // The launcher has to be registered during composition, before any launch; every result goes
    // through projectPicked, which passes a null URI unless the result code is RESULT_OK.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        projectPicked(viewModel, result)
    }
    // Keyed on the launcher, view model and holder, so one action object survives recompositions
    // without going stale; chooseProject checks isRunning when tapped and returns without opening
    // the picker while a turn runs.
    val onChooseProject = remember(picker, viewModel, stateHolder) {
        ChatScreenChooseProjectAction(picker, viewModel, stateHolder)
    }
    // Remembered per view model so the button gets the same lambda on each recomposition.
    val onNewSession = remember(viewModel) { ChatScreenNewSessionAction(viewModel) }

    // Saveable, so an open model sheet survives activity recreation.
    var showModelSheet by rememberSaveable { mutableStateOf(false) }
    // The provider id the sheet opens for; it is null only on the path after an OpenRouter key is
    // saved.
    var modelSheetFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: the processes dialog and autonomy menu close if the activity is recreated.
    var showProcesses by remember { mutableStateOf(false) }
    var showAutonomyMenu by remember { mutableStateOf(false) }
    // Set when YOLO is picked from another mode; the confirmation dialog below reads it, and only
    // its Enable button passes YOLO to the caller.
    var pendingYolo by rememberSaveable { mutableStateOf(false) }
    // Kept as a MutableState object, not a delegate, so ChatScreenActions can change it;
    // dismissing the key dialog sets it back to true.
    val showStartFree = rememberSaveable { mutableStateOf(true) }
    var showKeyDialog by rememberSaveable { mutableStateOf(false) }
    // Non-null while a sign-in runs; it disables both ChatGPT buttons and blocks
    // continueWithChatGpt from starting another.
    val chatGptSession = remember { mutableStateOf<ChatGptSignInSession?>(null) }
    // Handed as MutableState to runChatGptSignIn so it can raise the error dialog and the intro
    // dialog drawn below.
    val showChatGptSignInError = remember { mutableStateOf<String?>(null) }
    val showChatGptIntro = remember { mutableStateOf(false) }

    // A sign-in still waiting when the screen leaves is cancelled.
    DisposableEffect(chatGptSession.value) { ChatScreenDisposeSession(chatGptSession.value) }

    // Null when no config has the active id; then the model button shows the generic switch label
    // and Sign out does nothing.
    val activeConfig = providers.configs.find { it.id == providers.activeId }
    // Only Running processes count, both for the top bar icon and for the processes dialog list.
    val activeProcesses = processes.filter { it.status == ManagedProcessStatus.Running }

    // Resolved during composition because stringResource is composable and cannot be called inside
    // the sign-in coroutine.
    val planNotGrantedMsg = stringResource(R.string.chatgpt_plan_not_granted)
    val networkMsg = stringResource(R.string.chatgpt_signin_network)
    val failedMsg = stringResource(R.string.chatgpt_signin_failed)
    val expiredMsg = stringResource(R.string.chatgpt_signin_expired)
    val timeoutMsg = stringResource(R.string.chatgpt_signin_timeout)
    // Starts a sign-in only while chatGptSession is null, so a tap during a running sign-in is
    // ignored.
    val continueWithChatGpt: () -> Unit = {
        if (chatGptSession.value == null) {
            // Launched in the composition's scope, so the coroutine is cancelled when ChatScreen
            // leaves composition.
            scope.launch {
                runChatGptSignIn(
                    context,
                    providersViewModel,
                    planNotGrantedMsg,
                    networkMsg,
                    failedMsg,
                    expiredMsg,
                    timeoutMsg,
                    chatGptSession,
                    showChatGptSignInError,
                    showChatGptIntro,
                )
            }
        }
    }

    // statusBarsPadding keeps the top bar below the status bar; imePadding lifts the composer
    // above the keyboard.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        // Top bar: history, project, processes, new session, settings.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onOpenHistory) {
                Icon(painterResource(R.drawable.ic_history), contentDescription = "History")
            }
            // Disabled while a turn runs; chooseProject checks the same condition again at call
            // time.
            TextButton(
                onClick = onChooseProject,
                enabled = !state.isRunning,
                modifier = Modifier.weight(1f),
                content = projectPickerLabel(stateHolder),
            )
            // The icon reflects whether any process is running; tapping always opens the list,
            // which may be empty.
            IconButton(onClick = { showProcesses = true }, content = processesIcon(activeProcesses.isNotEmpty()))
            IconButton(onClick = onNewSession) {
                Icon(painterResource(R.drawable.ic_add), contentDescription = stringResource(R.string.new_conversation))
            }
            IconButton(onClick = onOpenSettings) {
                Icon(painterResource(R.drawable.ic_settings), contentDescription = stringResource(R.string.settings))
            }
        }
        // The title row appears only with a non-null title and a non-empty transcript.
        state.currentSessionTitle?.takeIf { state.messages.isNotEmpty() }?.let { title ->
            Text(
                displaySafeText(title),
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.2f))

        // weight(1f) gives the transcript or start panel all height left between the top bar and
        // the bottom rows.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The start panel shows only when there are no messages and no turn runs; once a turn
            // starts, MessageList shows even with no messages, so the live status row is visible.
            if (state.messages.isEmpty() && !state.isRunning) {
                // hasProviders picks between the two panel layouts; signingIn mirrors a pending
                // ChatGPT session.
                EmptyChat(
                    hasProviders = providers.configs.isNotEmpty(),
                    showStartFree = showStartFree.value,
                    startFreeActions = {
                        ChatScreenActions(context, onIHaveAKey = { showKeyDialog = true }, showStartFree = showStartFree)
                    },
                    onContinueWithChatGpt = continueWithChatGpt,
                    signingIn = chatGptSession.value != null,
                    chatGptAccount = activeConfig?.takeIf { it.type == ProviderType.ChatGptPlan && providersViewModel.isChatGptSignedIn(it.id) }?.let { config ->
                        providersViewModel.chatGptAccountEmail(config.id) ?: stringResource(R.string.chatgpt_account_fallback)
                    },
                    onSignOut = { activeConfig?.let { providersViewModel.signOutChatGpt(it.id) } },
                    buttons = emptyStateButtons(
                        action = if (state.projectName == null) "Choose project" else "Change project",
                        onAction = onChooseProject,
                        secondaryAction = stringResource(R.string.model_switch),
                        onSecondaryAction = {
                            modelSheetFor = providers.activeId
                            showModelSheet = true
                        },
                        tertiaryAction = "History",
                        onTertiaryAction = onOpenHistory,
                    ),
                )
            } else {
                // Gets the holder rather than the value, like InputBar below.
                MessageList(viewModel, stateHolder)
            }
        }

        // Undo, info and error rows sit above the composer.
        StatusRows(viewModel, onOpenSettings)

        // Model, autonomy and the composer.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sets the target provider before opening the sheet, so it opens for whichever
            // provider is active now.
            TextButton(onClick = {
                modelSheetFor = providers.activeId
                showModelSheet = true
            }) {
                // Falls back to the generic switch label when there is no active config; widthIn
                // caps a long model name at 200dp so the autonomy button stays visible.
                Text(
                    activeConfig?.let { displayModelName(it.model) } ?: stringResource(R.string.model_switch),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 200.dp),
                )
            }
            // Pushes the autonomy control to the right edge.
            Spacer(Modifier.weight(1f))
            Box {
                // Disabled while a mode change is being saved, so changes cannot overlap.
                TextButton(onClick = { showAutonomyMenu = true }, enabled = !autonomySaving) {
                    Text(autonomyLabel(autonomyMode))
                }
                DropdownMenu(expanded = showAutonomyMenu, onDismissRequest = { showAutonomyMenu = false }) {
                    // The menu lists every AutonomyMode entry in declaration order.
                    AutonomyMode.entries.forEach { mode ->
                        DropdownMenuItem(
                            text = { Text(autonomyLabel(mode)) },
                            onClick = {
                                showAutonomyMenu = false
                                if (mode == AutonomyMode.Yolo && autonomyMode != AutonomyMode.Yolo) {
                                    // Going into YOLO from another mode waits for confirmation;
                                    // for example Ask to YOLO sets pendingYolo, while Ask to Basic
                                    // YOLO, or YOLO to Ask, goes straight to the caller.
                                    pendingYolo = true
                                } else if (mode != autonomyMode) {
                                    // Re-picking the current mode, including YOLO while already in
                                    // YOLO, calls nothing.
                                    onAutonomyModeChange(mode)
                                }
                            },
                        )
                    }
                }
            }
        }
        // Shown until the caller clears autonomyError through onAutonomyErrorDismiss.
        autonomyError?.let { message ->
            Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                TextButton(onClick = onAutonomyErrorDismiss) { Text(stringResource(R.string.chat_error_dismiss)) }
            }
        }
        // Last in the column, so with imePadding it sits just above the keyboard.
        InputBar(viewModel, stateHolder)
    }

    // Dialogs and sheets.
    state.pendingApproval?.let { request ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text(displaySafeText(request.title)) },
            text = { Text(displaySafeText(request.detail.ifBlank { request.call.name })) },
            confirmButton = {
                TextButton(onClick = { viewModel.resolveApproval(true) }, content = approvalDialogAllowButtonText(request.destructive))
            },
            dismissButton = {
                TextButton(onClick = { viewModel.resolveApproval(false) }, content = approvalDialogCancelButtonText(request.destructive))
            },
        )
    }
    // Dismissing or Cancel only clears pendingYolo, leaving the mode as it was; Enable clears it
    // and then passes YOLO to the caller.
    if (pendingYolo) {
        AlertDialog(
            onDismissRequest = { pendingYolo = false },
            title = { Text("Enable YOLO Mode?") },
            text = { Text("Rivet will make every change and run every command without asking. Use it only for projects you trust the agent with.") },
            confirmButton = {
                RivetOutlinedButton(onClick = {
                    pendingYolo = false
                    onAutonomyModeChange(AutonomyMode.Yolo)
                }) { Text("Enable") }
            },
            dismissButton = { TextButton(onClick = { pendingYolo = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Dismissing restores the start-free text; saving clears modelSheetFor and opens the model
    // sheet so a model can be picked for the new key.
    if (showKeyDialog) {
        OpenRouterKeyDialog(
            viewModel = viewModel,
            onDismiss = {
                showKeyDialog = false
                showStartFree.value = true
            },
            onSaved = {
                showKeyDialog = false
                modelSheetFor = null
                showModelSheet = true
            },
        )
    }
    // Any non-null message shows this dialog; dismissing or Close sets it back to null.
    showChatGptSignInError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { showChatGptSignInError.value = null },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { showChatGptSignInError.value = null }) { Text(stringResource(R.string.close)) } },
        )
    }
    if (showChatGptIntro.value) {
        AlertDialog(
            onDismissRequest = { showChatGptIntro.value = false },
            title = { Text(stringResource(R.string.chatgpt_plan_intro_title)) },
            text = { Text(stringResource(R.string.chatgpt_plan_intro_body)) },
            confirmButton = { TextButton(onClick = { showChatGptIntro.value = false }) { Text(stringResource(R.string.got_it)) } },
        )
    }
    // Stays up while usageLimited is true, and both ways out call clearError; StatusRows hides its
    // error row in this case, so the limit shows only here.
    if (state.usageLimited) {
        AlertDialog(
            onDismissRequest = { viewModel.clearError() },
            title = { Text(stringResource(R.string.chatgpt_usage_limit_title)) },
            text = { Text(stringResource(R.string.chatgpt_usage_limit_body)) },
            confirmButton = { TextButton(onClick = { viewModel.clearError() }) { Text(stringResource(R.string.got_it)) } },
        )
    }
    // The list comes from this composition's activeProcesses, so after Stop it changes only when
    // the processes flow emits again.
    if (showProcesses) {
        AlertDialog(
            onDismissRequest = { showProcesses = false },
            title = { Text("Processes") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The empty note shows when nothing is Running, and the forEach then adds no
                    // rows.
                    if (activeProcesses.isEmpty()) Text("No processes are running.")
                    activeProcesses.forEach { process ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(displaySafeText(process.projectName), style = MaterialTheme.typography.bodyMedium)
                                // Shows the process URL, or its kind name when there is no URL.
                                Text(
                                    displaySafeText(process.url ?: process.kind.name),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Stop is sent to the managed process holder by process id.
                            TextButton(onClick = { viewModel.managedProcesses.stop(process.id) }) { Text("Stop") }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showProcesses = false }) { Text(stringResource(R.string.close)) } },
        )
    }
    // openedFor is the active id when opened from a model button, or null after a key is saved.
    if (showModelSheet) {
        ModelSheet(
            providersViewModel = providersViewModel,
            openedFor = modelSheetFor,
            onDismiss = { showModelSheet = false },
            onManageProviders = {
                showModelSheet = false
                onOpenSettings()
            },
        )
    }
}

/**
 * The when covers every mode with no else branch, so a new mode will not compile until it gets a
 * label here.
 */
private fun autonomyLabel(mode: AutonomyMode): String = when (mode) {
    AutonomyMode.Ask -> "Ask"
    AutonomyMode.BasicYolo -> "Basic YOLO"
    AutonomyMode.Yolo -> "YOLO"
}

/**
 * Has two layouts chosen by hasProviders; both end with the ChatGPT button, disabled while
 * signingIn.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EmptyChat(
    hasProviders: Boolean,
    showStartFree: Boolean,
    startFreeActions: @Composable FlowRowScope.() -> Unit,
    onContinueWithChatGpt: () -> Unit,
    signingIn: Boolean,
    chatGptAccount: String?,
    onSignOut: () -> Unit,
    buttons: @Composable FlowRowScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no providers, the start panel shows; its title and body appear only while
        // showStartFree is true, but the start actions and ChatGPT button always do.
        if (!hasProviders) {
            if (showStartFree) {
                Text(stringResource(R.string.start_free_title), style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(R.string.start_free_body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The start actions come from the caller as a FlowRow body, so they wrap onto more
            // lines on narrow screens.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), content = startFreeActions)
            RivetOutlinedButton(onClick = onContinueWithChatGpt, enabled = !signingIn) {
                Text(stringResource(R.string.continue_with_chatgpt))
            }
        } else {
            // With providers, a prompt replaces the start text.
            Text("What should we work on?", style = MaterialTheme.typography.titleLarge)
            // A non-null account means the active provider is a signed-in ChatGPT plan, which adds
            // the signed-in row with Sign out.
            if (chatGptAccount != null) {
                Text(stringResource(R.string.using_chatgpt_plan), style = MaterialTheme.typography.bodyMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${stringResource(R.string.chatgpt_signed_in_as)} ${displaySafeText(chatGptAccount)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = onSignOut) { Text(stringResource(R.string.sign_out)) }
                }
            }
            // The caller's buttons wrap, spaced 8dp both ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = buttons,
            )
            RivetOutlinedButton(onClick = onContinueWithChatGpt, enabled = !signingIn) {
                Text(stringResource(R.string.continue_with_chatgpt))
            }
        }
    }
}

/**
 * Keeps the list at the bottom while the reply grows, unless the user has scrolled away.
 */
@Composable
private fun MessageList(viewModel: ChatViewModel, stateHolder: State<ChatUiState>) {
    val state = stateHolder.value
    val listState = rememberLazyListState()
    // True while the view should keep to the newest item; MessageListFollowCollector updates it
    // from scroll events.
    val followBottom = remember { mutableStateOf(true) }
    // Kept across recompositions and shared with MessageListScroller on each scroll request.
    val programmaticScroll = remember { mutableStateOf(false) }
    // Tracks whether the user is dragging the list.
    val dragged = listState.interactionSource.collectIsDraggedAsState()
    // snapshotFlow emits a new Triple whenever scrolling, reaching the end, or dragging changes;
    // keyed on listState, so one collector runs for the list's lifetime.
    LaunchedEffect(listState) {
        snapshotFlow { Triple(listState.isScrollInProgress, !listState.canScrollForward, dragged.value) }
            .collect(MessageListFollowCollector(followBottom))
    }
    // Keyed on the transcript, so the scroll starts from the composition, on the UI thread.
    LaunchedEffect(state.messages.size, state.streamingText.length + state.streamingReasoning.length, state.toolLifecycle.size) {
        // Asks for an index far past any real item; the keys rerun this on a new message, each
        // streamed chunk of text or reasoning, or a new tool event.
        MessageListScroller(listState, followBottom, programmaticScroll).emit(Int.MAX_VALUE / 2)
    }
    // Remembered per view model so the interrupted row gets stable callbacks.
    val onRetryInterrupted = remember(viewModel) { { viewModel.retryInterruptedTurn() } }
    val onDismissInterrupted = remember(viewModel) { { viewModel.dismissInterruptedTurn() } }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
    ) {
        // Reasoning is looked up by the message's position in the transcript.
        itemsIndexed(state.messages) { index, message ->
            TranscriptMessage(message, state.messageReasoning[index], index)
        }
        // Tool events follow the messages; keys in one LazyColumn must be unique, so each event's
        // correlationKey has to differ from the others.
        state.toolLifecycle.forEach { event ->
            val label = if (event.phase == AgentToolLifecycle.Phase.Started) {
                ChatViewModel.activityFor(event.name)
            } else {
                event.detail.ifBlank { event.name }
            }
            item(key = "lifecycle-${event.correlationKey}", content = activityLabel(label))
        }
        // Reasoning made only of whitespace is hidden, while streamed text shows as soon as it is
        // non-empty.
        if (state.streamingReasoning.isNotBlank()) {
            item(key = "streaming-reasoning", content = streamingThinking(state.streamingReasoning))
        }
        if (state.streamingText.isNotEmpty()) {
            item(key = "streaming-text", content = streamingText(state.streamingText))
        }
        // The live status row exists only while a turn runs; its label depends on the activity, a
        // started tool, streamed text and a pending approval.
        if (state.isRunning) {
            val label = liveStatusLabel(
                state.activity,
                state.toolLifecycle.any { it.phase == AgentToolLifecycle.Phase.Started },
                state.streamingText.isNotEmpty(),
                state.pendingApproval != null,
            )
            item(key = "live-status", content = liveStatus(label, state.turnStartedAt))
        }
        // The retry and dismiss row shows only when the turn can resume and nothing is running.
        if (state.canResume && !state.isRunning) {
            item(key = "interrupted", content = interruptedTurn(onRetryInterrupted, onDismissInterrupted))
        }
    }
}

/**
 * Collects the UI state itself instead of taking the holder.
 */
@Composable
private fun StatusRows(viewModel: ChatViewModel, onOpenSettings: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // Non-null means a command confirmation is pending during a running turn; it disables Undo.
    val busy = commandBusyReason(state.isRunning && state.commandConfirmationPending)
    // The Undo row needs a checkpoint and no running turn.
    if (state.undoCheckpointId != null && !state.isRunning) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // For example a count of 1 reads "Changed 1 file" and 3 reads "Changed 3 files".
            Text(
                if (state.turnChangeCount == 1) "Changed 1 file" else "Changed ${state.turnChangeCount} files",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // Disabled while an undo is already under way or a command confirmation is pending.
            TextButton(onClick = { viewModel.undoLastTurn() }, enabled = !state.undoing && busy == null) {
                ChatScreenActionLabel(if (state.undoing) "Undoing…" else "Undo")
            }
        }
    }
    // undoError wins over info: with both set, the undo error shows in the error color; Dismiss
    // calls clearInfo either way.
    val note = state.undoError ?: state.info
    if (note != null) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = if (state.undoError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { viewModel.clearInfo() }) {
                ChatScreenSecondaryActionLabel(stringResource(R.string.chat_error_dismiss))
            }
        }
    }
    // Hidden when usage is limited, because the usage dialog shows that case.
    val error = state.error
    if (error != null && !state.usageLimited) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
            Text(displaySafeText(error), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            Row {
                // errorAction chooses at most one extra button; null leaves only Dismiss.
                when (state.errorAction) {
                    ChatErrorAction.Retry -> TextButton(
                        onClick = { viewModel.retryFailedTurn() },
                        content = errorRowAction("Retry"),
                    )
                    ChatErrorAction.RetryProjectChanges -> TextButton(
                        onClick = { viewModel.retryProjectChanges() },
                        enabled = busy == null || state.errorAction == ChatErrorAction.RetryProjectChanges,
                        content = errorRowAction("Retry project changes"),
                    )
                    ChatErrorAction.NewSession -> TextButton(
                        onClick = { viewModel.newSession() },
                        content = errorRowAction(stringResource(R.string.new_conversation)),
                    )
                    ChatErrorAction.OpenSettings -> TextButton(
                        onClick = onOpenSettings,
                        content = errorRowAction(stringResource(R.string.manage_providers)),
                    )
                    null -> Unit
                }
                TextButton(onClick = { viewModel.clearError() }) { Text(stringResource(R.string.chat_error_dismiss)) }
            }
        }
    }
}

/**
 * Holds the draft locally and mirrors each edit to the view model.
 */
@Composable
private fun InputBar(viewModel: ChatViewModel, stateHolder: State<ChatUiState>) {
    val state = stateHolder.value
    // Keyed on the session id: switching sessions reloads the draft from state, while within one
    // session the local value is what the field shows.
    var draft by remember(state.currentSessionId) { mutableStateOf(state.draft) }
    // For example "  " cannot be sent, and nothing can be sent while a turn runs.
    val canSend = draft.isNotBlank() && !state.isRunning
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextField(
            value = draft,
            onValueChange = {
                draft = it
                viewModel.updateDraft(it)
            },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Ask Rivet…") },
            maxLines = 6,
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // One button both sends and stops: while running it cancels the turn, otherwise it sends
        // the draft.
        IconButton(
            onClick = {
                if (state.isRunning) {
                    viewModel.cancel()
                } else if (canSend) {
                    // The draft is sent, then the field is cleared locally; updateDraft is not
                    // called with the empty text here.
                    viewModel.send(draft)
                    draft = ""
                }
            },
            enabled = state.isRunning || canSend,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(48.dp)
                .background(
                    if (state.isRunning || canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    CircleShape,
                ),
            content = inputBarIcon(state.isRunning, canSend),
        )
    }
}

/** "I have a key": saves an OpenRouter provider with the typed key and makes it active. */
@Composable
private fun OpenRouterKeyDialog(viewModel: ChatViewModel, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // The typed key is saveable across recreation; the saving flag and error message reset if the
    // dialog is recreated.
    val providersViewModel = viewModel.providersViewModel
    var key by rememberSaveable { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.free_key_title)) },
        text = {
            Column {
                // Any edit clears the previous error message.
                OutlinedTextField(
                    value = key,
                    onValueChange = {
                        key = it
                        message = null
                    },
                    label = { Text(stringResource(R.string.free_key_label)) },
                    placeholder = { Text(stringResource(R.string.free_key_hint)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // The message is set only by the save failure callback.
                message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            RivetOutlinedButton(
                onClick = {
                    saving = true
                    providersViewModel.saveOpenRouterKey(
                        key,
                        {
                            // The saving flag resets before onSaved, which in ChatScreen closes
                            // this dialog and opens the model sheet.
                            saving = false
                            onSaved()
                        },
                    ) { error ->
                        saving = false
                        // On failure the dialog stays open with the error, and Save is enabled
                        // again for another try.
                        message = error
                    }
                },
                enabled = !saving,
            ) { Text(stringResource(R.string.provider_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
