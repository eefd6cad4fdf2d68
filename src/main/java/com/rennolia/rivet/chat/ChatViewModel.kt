/*
 * Holds the chat state in a MutableStateFlow and drives each turn: send appends the user's
 * message, startTurn takes a new generation ticket and updates the visible transcript, and runTurn
 * on Dispatchers.IO resolves the provider, builds tools for the chosen project and runs an
 * AgentLoop whose callbacks stream replies, prepare tool calls, wait for approvals and guard
 * changes to the project. generation is the shared ticket: each step that ends a turn or loads a
 * session compares the ticket it saved and leaves the state alone once it is stale. activeMessages
 * holds the whole transcript while the state shows its last 100 messages. Switching sessions stops
 * the running turn and waits for it to end before loading. Each catch-all rethrows
 * CancellationException first, so cancelling a job still stops it.
 */
package com.rennolia.rivet.chat

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennolia.rivet.agent.AgentApprovalGate
import com.rennolia.rivet.agent.AgentLoop
import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentRunResult
import com.rennolia.rivet.agent.AgentStopReason
import com.rennolia.rivet.agent.AgentToolDefinition
import com.rennolia.rivet.agent.AgentToolExecutor
import com.rennolia.rivet.agent.AgentToolResult
import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.agent.ProjectInstructionSet
import com.rennolia.rivet.agent.ProjectInstructions
import com.rennolia.rivet.agent.SafAgentWorkspace
import com.rennolia.rivet.provider.AgentRequest
import com.rennolia.rivet.provider.ProviderClient
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderError
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.provider.ReasoningLevel
import com.rennolia.rivet.provider.resolveChatGptAccessToken
import com.rennolia.rivet.runtime.ManagedProcesses
import com.rennolia.rivet.runtime.ProjectDownloader
import com.rennolia.rivet.runtime.MirrorFailure
import com.rennolia.rivet.runtime.MirrorSync
import com.rennolia.rivet.runtime.RuntimeController
import com.rennolia.rivet.runtime.TurnCheckpoint
import com.rennolia.rivet.storage.AgentSession
import com.rennolia.rivet.storage.AgentSessionLimitException
import com.rennolia.rivet.storage.AgentSessionPersistence
import com.rennolia.rivet.storage.CodingSessions
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.storage.SecretStore
import com.rennolia.rivet.ui.provider.ProvidersViewModel
import com.rennolia.rivet.workspace.SafWorkspace
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.WorkspaceSelection
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat: its state, the turn that sends the transcript to the active provider and streams the
 * reply, the tools the agent runs on the chosen project, and the sessions kept in History.
 *
 * Built once by MainActivity:
 * ```
 * val sessions = CodingSessions(context)
 * ChatViewModel(
 *     context = applicationContext,
 *     providerStore = providerStore,          // the same stores ProvidersViewModel uses
 *     secretStore = secretStore,
 *     sessions = sessions,                    // CodingSessions, or null (then pass sessionStore)
 *     runtimeController = runtimeController,  // RuntimeController(...)
 *     workspaceSelection = workspaceSelection,// WorkspaceSelection(context)
 *     providersViewModel = providersViewModel,// for the model sheet and the key dialog
 *     // sessionStore = sessions (default), managedProcesses = ManagedProcesses.shared (default),
 *     // clientFactory = providerClient (default)
 * )
 * ```
 */
class ChatViewModel(
    context: Context,
    private val providerStore: ProviderStore,
    private val secretStore: SecretStore,
    val sessions: CodingSessions?,
    val runtimeController: RuntimeController,
    val workspaceSelection: WorkspaceSelection,
    val providersViewModel: ProvidersViewModel,
    val sessionStore: AgentSessionPersistence = requireNotNull(sessions) { "sessionStore or sessions is needed" },
    val managedProcesses: ManagedProcesses = ManagedProcesses.shared,
    val clientFactory: (ProviderConfig, String) -> ProviderClient = ProviderClientFactory,
) : ViewModel() {
    // The application context outlives any Activity; its cache folder is where downloads for the
    // tools go.
    private val appContext = context.applicationContext

    // Internal so that helpers outside the class, such as undoLastTurn on the flow, can update the
    // state directly.
    internal val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /** Ticket of the newest turn; a turn whose ticket differs is superseded. */
    @Volatile
    internal var generation: Long = 0

    /** The ticket the user stopped, or null. */
    @Volatile
    internal var userCancelledTicket: Long? = null

    /** The whole transcript of the current session (the state shows only its tail). */
    @Volatile
    internal var activeMessages: List<AgentMessage> = emptyList()

    /** Summary of the turns compaction dropped. */
    @Volatile
    internal var activeSummary: String = ""

    /** Bumped by each rename, so a late generated title does not undo it. */
    @Volatile
    internal var titleRenameRevision: Long = 0

    /** Approval requests of the running turn, answered by the approval dialog. */
    val approvals = AgentApprovalGate()

    /** The autonomy mode turns follow; ChatScreen keeps it in step with the stored mode. */
    @Volatile
    var autonomyMode: AutonomyMode = AutonomyMode.Ask

    // The running turn's job: each startTurn replaces it, and stopForSwitch cancels and clears it.
    private var turnJob: Job? = null
    // Composer text kept per session id and restored by draftFor when a session is loaded.
    private var drafts: Map<String, String> = emptyMap()
    // The summary as last written, so persistTurn writes it again only when activeSummary differs.
    private var savedSummary: String = ""

    init {
        // Collects approval requests for the ViewModel's whole life, handing each to
        // ApprovalRequestCollector to show.
        viewModelScope.launch { approvals.requests.collect(ApprovalRequestCollector(this@ChatViewModel)) }
        viewModelScope.launch { refreshProject() }
    }

    /** The stored current session, loaded once at start; a send waits for it. */
    private val initialLoad: Job = viewModelScope.launch { loadSession { sessionStore.load() } }

    /** Sends [text] as the user's next message and runs a turn. */
    fun send(text: String) {
        val state = _uiState.value
        // draftToSend is told whether no turn is running; a null result sends nothing and leaves
        // the stored draft as it was.
        val prompt = draftToSend(text, !state.isRunning) ?: return
        drafts = withDraft(drafts, state.currentSessionId, "")
        // Before the stored session has loaded, activeMessages may still be empty, so the turn
        // waits for the load and then builds on the loaded transcript.
        if (initialLoad.isCompleted) {
            startTurn(activeMessages + AgentMessage(AgentRole.User, prompt))
        } else {
            viewModelScope.launch {
                initialLoad.join()
                startTurn(activeMessages + AgentMessage(AgentRole.User, prompt))
            }
        }
    }

    /** Keeps the composer's text for the current session. */
    fun updateDraft(text: String) {
        drafts = withDraft(drafts, _uiState.value.currentSessionId, text)
        _uiState.update { it.copy(draft = text) }
    }

    /** Stops the running turn. */
    fun cancel() {
        val job = turnJob ?: return
        if (!job.isActive) return
        // Records which ticket the user stopped, so the cancelled turn's ending can be told apart
        // from one superseded by a newer turn.
        userCancelledTicket = generation
        // Cancelling the gate frees a turn that is waiting for an approval answer, so the job can
        // end.
        approvals.cancel()
        _uiState.update { it.copy(pendingApproval = null) }
        job.cancel()
    }

    /** Answers the approval dialog. */
    fun resolveApproval(approved: Boolean) {
        // The dialog is hidden first so it doesn't stay visible while the answer is handled.
        _uiState.update { it.copy(pendingApproval = null) }
        approvals.resolve(approved)
    }

    /** Leaves the current session (it stays in History) and starts an empty one. */
    fun newSession() {
        // stopForSwitch moves generation on, so any late steps of the old turn leave the new state
        // alone; the empty session loads only after the old job has fully ended.
        val previous = stopForSwitch()
        viewModelScope.launch {
            previous?.cancelAndJoin()
            try {
                // A failed clear is ignored and an empty session is loaded anyway.
                sessionStore.clear()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            loadSession { AgentSession() }
        }
    }

    /** Runs the failed turn again from its saved transcript. */
    fun retryFailedTurn() {
        if (_uiState.value.isRunning || activeMessages.isEmpty()) return
        // startTurn closes any tool calls the failed turn left open, so the same transcript can be
        // sent again.
        startTurn(activeMessages)
    }

    /** Continues the interrupted turn from its saved transcript. */
    fun retryInterruptedTurn() {
        if (_uiState.value.isRunning || activeMessages.isEmpty()) return
        startTurn(activeMessages)
    }

    /** Hides the interrupted-turn row and clears the saved flag. */
    fun dismissInterruptedTurn() {
        _uiState.update { it.copy(canResume = false) }
        viewModelScope.launch { clearSessionInterrupted() }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null, errorAction = null, usageLimited = false) }
    }

    fun clearInfo() {
        _uiState.update { it.copy(info = null, undoError = null) }
    }

    /** Saves [level] on the active provider. */
    fun chooseReasoningLevel(level: ReasoningLevel) {
        viewModelScope.launch {
            try {
                // With no active provider there is nothing to save on, so the call ends quietly.
                val config = providerStore.activeConfig.first() ?: return@launch
                providerStore.save(config.copy(reasoning = level))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _uiState.update { it.copy(error = "Rivet couldn't save this setting. Try again.") }
            }
        }
    }

    /** Keeps the folder the picker returned as the project. */
    fun onProjectPicked(uri: Uri?, flags: Int = 0) {
        if (uri == null) return
        viewModelScope.launch {
            try {
                // The single-argument select is used when the picker returned no flags.
                val name = if (flags == 0) workspaceSelection.select(uri) else workspaceSelection.select(uri, flags)
                _uiState.update { it.copy(projectName = name ?: uri.lastPathSegment) }
                val sessionId = _uiState.value.currentSessionId
                // Only a session with no messages yet is bound to the newly picked project; a
                // session with messages keeps its binding.
                if (sessionId != null && activeMessages.isEmpty()) {
                    sessions?.bindWorkspace(sessionId, workspaceSelection.currentIdentity())
                }
                refreshProject()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _uiState.update { it.copy(error = "Rivet couldn't open this folder. Choose it again.") }
            }
        }
    }

    /** Opens a session from History. */
    fun resumeSession(id: String) {
        val store = sessions ?: return
        // Reopening the current idle session does nothing; while a turn runs, choosing the current
        // session still stops the turn and reloads the session.
        if (id == _uiState.value.currentSessionId && !_uiState.value.isRunning) return
        val previous = stopForSwitch()
        viewModelScope.launch {
            previous?.cancelAndJoin()
            try {
                loadSession { resumeSessionStep(store, id) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _uiState.update { it.copy(error = "Could not open this conversation.") }
            }
        }
    }

    fun renameSession(id: String, title: String) {
        val store = sessions ?: return
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        // The revision moves on before the rename launches, so a title request that captured the
        // older revision won't replace the user's title.
        titleRenameRevision++
        viewModelScope.launch { renameSessionTask(store, id, trimmed) }
    }

    fun setSessionPinned(id: String, pinned: Boolean) {
        val store = sessions ?: return
        viewModelScope.launch { setSessionPinnedTask(store, id, pinned) }
    }

    /** Deletes a session; deleting the current one leaves an empty chat. */
    fun deleteSession(id: String) {
        val store = sessions ?: return
        val current = id == _uiState.value.currentSessionId
        // Deleting another session leaves the running turn alone.
        val previous = if (current) stopForSwitch() else null
        viewModelScope.launch {
            previous?.cancelAndJoin()
            try {
                val next = deleteSessionStep(store, id)
                // Deleting the current session loads whatever deleteSessionStep returns; for any
                // other session only the History list is reloaded.
                if (current) loadSession { next } else refreshSessions()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _uiState.update { it.copy(error = "Could not delete this conversation.") }
            }
        }
    }

    /** Reloads the History list. */
    fun refreshSessions() {
        viewModelScope.launch { reloadSessions() }
    }

    /** Undoes the files the last turn changed. */
    fun undoLastTurn() {
        val id = _uiState.value.undoCheckpointId ?: return
        // Undo is refused while a turn runs or another undo is under way.
        if (_uiState.value.undoing || _uiState.value.isRunning) return
        _uiState.update { it.copy(undoing = true, undoError = null) }
        // The update of the undoing flag happens here, on the calling thread, so a second tap
        // before the IO work starts is already refused.
        viewModelScope.launch(Dispatchers.IO) { _uiState.undoLastTurn(runtimeController, id) }
    }

    /** Syncs the command changes that a stopped turn left in the mirror back into the project. */
    fun retryProjectChanges() {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(error = null, errorAction = null) }
            try {
                val result = runtimeController.retryProjectChanges()
                _uiState.update {
                    // Ok and NoChanges both count as saved; Conflict reuses the Undo message for
                    // the "conflict" code; Failed offers the same retry again.
                    when (result.state) {
                        MirrorSync.Ok, MirrorSync.NoChanges -> it.copy(info = "Project changes saved.")
                        MirrorSync.Conflict -> it.copy(error = undoFailureMessage(MirrorFailure("conflict")))
                        MirrorSync.Failed -> it.copy(
                            error = "Rivet couldn't save the command's project changes.",
                            errorAction = ChatErrorAction.RetryProjectChanges,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        error = "Rivet couldn't save the command's project changes.",
                        errorAction = ChatErrorAction.RetryProjectChanges,
                    )
                }
            }
        }
    }

    /** The Undo row for [checkpoint]. */
    internal fun undoRowFor(checkpoint: TurnCheckpoint): UndoRow =
        UndoRow(checkpoint.files, checkpoint.files.size, checkpoint.id)

    /** Suspends until the chosen project differs from the one the turn started with. */
    internal suspend fun watchWorkspaceChanges(workspaceId: Ref.ObjectRef<String?>): WorkspaceChange {
        // workspaceId is the turn's shared holder; when the turn started with a project, the
        // result carries null.
        awaitWorkspaceChange(this, workspaceId)
        // Only a turn that had no project may take up the newly chosen one.
        return WorkspaceChange(if (workspaceId.element == null) workspaceSelection.currentIdentity() else null)
    }

    /** A project was chosen while a turn without one ran: the session now belongs to it. */
    internal suspend fun onWorkspaceEligibleForCommit(workspaceId: String, durable: List<AgentMessage>) {
        // Without a current session there is nothing to bind, and the project is not refreshed
        // either.
        val sessionId = _uiState.value.currentSessionId ?: return
        try {
            sessions?.bindWorkspace(sessionId, workspaceId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        refreshProject()
    }

    /** Saves the turn's transcript into the current session; the first save creates it. */
    internal suspend fun persistTurn(messages: List<AgentMessage>, interrupted: Boolean) {
        try {
            // The transcript is saved before the session id is looked up, since the first save is
            // what creates the session.
            sessionStore.save(messages, interrupted)
        } catch (e: CancellationException) {
            throw e
        } catch (e: AgentSessionLimitException) {
            throw ChatFullException()
        } catch (_: Exception) {
            return
        }
        try {
            var id = _uiState.value.currentSessionId
            // The session's id is read from CodingSessions, or else from a fresh load of the
            // store; the new session is then bound to the current project and shown in History.
            if (id == null && messages.isNotEmpty()) {
                id = sessions?.currentId() ?: sessionStore.load().id
                if (id != null) {
                    sessions?.bindWorkspace(id, workspaceSelection.currentIdentity())
                    val list = sessions?.list()
                    _uiState.update { state ->
                        state.copy(
                            currentSessionId = id,
                            currentSessionTitle = list?.find { it.id == id }?.title ?: state.currentSessionTitle,
                            sessions = list ?: state.sessions,
                        )
                    }
                }
            }
            // The summary is written only when compaction changed it since the last write or load.
            if (id != null && activeSummary != savedSummary) {
                sessions?.saveSummary(id, activeSummary)
                savedSummary = activeSummary
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** The active provider with its key, or why a turn can't use it. */
    internal suspend fun providerRuntime(): ProviderRuntimeResult {
        val config = providerStore.activeConfig.first() ?: return ProviderRuntimeResult.NoProvider
        // A ChatGPT plan turn uses an access token and asks for a new sign-in when none can be
        // resolved; other providers use the stored API key.
        if (config.type == ProviderType.ChatGptPlan) {
            val token = resolveChatGptAccessToken(secretStore, config)
                ?: return ProviderRuntimeResult.SignInRequired(config)
            return ProviderRuntimeResult.Ready(config, token)
        }
        val key = secretStore.apiKey(config.id)
        // OpenAI-compatible providers may run with no key, in which case an empty key is passed
        // on.
        if (key.isNullOrBlank() && config.type != ProviderType.OpenAiCompatible) {
            return ProviderRuntimeResult.MissingKey(config)
        }
        return ProviderRuntimeResult.Ready(config, key.orEmpty())
    }

    private fun stopForSwitch(): Job? {
        // Moving generation on makes every step still holding the old ticket stale, including a
        // loadSession already in progress.
        generation++
        approvals.cancel()
        val previous = turnJob
        previous?.cancel()
        turnJob = null
        return previous
    }

    private suspend fun loadSession(read: suspend () -> AgentSession) {
        // The ticket is read before the possibly slow read, so a turn that starts meanwhile wins
        // over this load.
        val ticket = generation
        val session = try {
            read()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // An unreadable session loads as an empty one.
            AgentSession()
        }
        // A turn started meanwhile owns the state now.
        if (ticket != generation) return
        activeMessages = session.messages
        activeSummary = session.summary
        savedSummary = session.summary
        val usage = session.id?.let { id ->
            try {
                sessions?.usage(id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }
        // The state is replaced wholesale: only the History list and project fields carry over, so
        // errors, the Undo row and any pending approval of the previous session are dropped.
        _uiState.update {
            ChatUiState(
                messages = session.messages.takeLast(100),
                currentSessionId = session.id,
                currentSessionTitle = session.title,
                canResume = session.interrupted && session.messages.isNotEmpty(),
                draft = draftFor(drafts, session.id),
                usage = usage,
                sessions = it.sessions,
                projectName = it.projectName,
                projectBinding = it.projectBinding,
            )
        }
        reloadSessions()
    }

    private suspend fun reloadSessions() {
        val store = sessions ?: return
        try {
            val list = store.list()
            _uiState.update { state ->
                state.copy(
                    sessions = list,
                    currentSessionTitle = list.find { it.id == state.currentSessionId }?.title
                        ?: state.currentSessionTitle,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    private suspend fun refreshProject() {
        val identity = try {
            workspaceSelection.currentIdentity()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // A project name is looked up only when a project is chosen.
        val name = if (identity == null) null else try {
            workspaceSelection.projectName()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        _uiState.update {
            it.copy(
                projectName = name ?: identity?.let { id -> Uri.parse(id).lastPathSegment?.substringAfterLast(':') },
                projectBinding = when {
                    identity == null -> ProjectBindingState.None
                    // A chosen project whose name can't be read is shown as having lost access.
                    name == null -> ProjectBindingState.AccessLost
                    else -> ProjectBindingState.Matched
                },
            )
        }
    }

    private fun startTurn(seed: List<AgentMessage>) {
        val previous = turnJob
        // This turn's ticket; every later check in runTurn and its finishing steps compares
        // against it.
        val ticket = ++generation
        userCancelledTicket = null
        approvals.cancel()
        val before = activeMessages
        // Closing open tool calls may add one Tool message, so the seed's size can grow here.
        val durable = closeOpenToolCalls(seed).toMutableList()
        activeMessages = durable.toList()
        // When the new transcript only extends the old one, the added messages are appended to the
        // visible list and reasoning indexes are shifted; otherwise the visible list and reasoning
        // are rebuilt from scratch. Example: 100 visible messages with reasoning at index 99, plus
        // one user message, gives 101 messages, an offset of 1, so the reasoning moves to index 98
        // and any reasoning at index 0 drops out.
        val appended = if (durable.size >= before.size && durable.subList(0, before.size) == before) {
            durable.subList(before.size, durable.size).toList()
        } else {
            null
        }
        _uiState.update { state ->
            val visible = if (appended != null) state.messages + appended else durable
            val offset = if (appended != null) (visible.size - 100).coerceAtLeast(0) else 0
            state.copy(
                messages = visible.takeLast(100),
                messageReasoning = if (appended == null) {
                    emptyMap()
                } else {
                    state.messageReasoning.mapNotNull { (index, text) ->
                        (index - offset).takeIf { it >= 0 }?.let { it to text }
                    }.toMap()
                },
                isRunning = true,
                turnStartedAt = System.currentTimeMillis(),
                draft = "",
                streamingText = "",
                streamingReasoning = "",
                error = null,
                errorAction = null,
                usageLimited = false,
                info = null,
                canResume = false,
                activity = null,
                toolLifecycle = emptyList(),
                commandConfirmationPending = false,
                pendingApproval = null,
                turnChanges = emptyList(),
                turnChangeCount = 0,
                undoCheckpointId = null,
                undoError = null,
            )
        }
        turnJob = viewModelScope.launch(Dispatchers.IO) {
            // The earlier turn is cancelled and awaited first, so its cleanup finishes before this
            // turn starts.
            previous?.cancelAndJoin()
            runTurn(ticket, durable)
        }
    }

    private suspend fun runTurn(ticket: Long, durable: MutableList<AgentMessage>) {
        var sessionId: String? = null
        try {
            // The transcript is saved as interrupted before any work, so if the app stops mid-turn
            // the session reloads with canResume set.
            persistTurn(durable.toList(), true)
            // Read after the first save, which may have just created the session.
            sessionId = _uiState.value.currentSessionId
            val ready = when (val runtime = providerRuntime()) {
                is ProviderRuntimeResult.Ready -> runtime
                else -> {
                    failTurn(ticket, providerProblem(runtime), ChatErrorAction.OpenSettings)
                    return
                }
            }
            val turnId = UUID.randomUUID().toString()
            // A shared holder read by the loop's callbacks and by startTurnResult, so they all see
            // the same project identity.
            val workspaceId = Ref.ObjectRef<String?>().apply { element = workspaceSelection.currentIdentity() }
            // Without a project there is no executor, no instructions and no tools, and the system
            // prompt says so.
            val workspace = if (workspaceId.element != null) workspaceSelection.workspace() else null
            val executor = workspace?.let { createToolExecutor(it, requireNotNull(workspaceId.element)) }
            val project = workspace?.let { ProjectInstructions(it) }
            val tools: List<AgentToolDefinition> = executor?.tools.orEmpty()
            val context = ContextPreparation(ready.config, systemPrompt(), tools, activeSummary)
            val client = clientFactory(ready.config, ready.apiKey)
            val lastSystem = Ref.ObjectRef<String?>()
            val streamPreview = StringBuilder()
            val reasoningPreview = StringBuilder()
            val textWindow = PreviewWindow()
            // These holders are shared between checkpointGuard and runLoop: the checkpoint id that
            // makes Undo possible and the flags that track changes made since the last check.
            val checkpointId = Ref.ObjectRef<String?>()
            val mutationStartedSincePost = Ref.BooleanRef()
            val checkpointBroken = Ref.BooleanRef()
            val needsPostCheck = Ref.BooleanRef()
            // Paths the tools touched, each true when it is a folder whose own AGENTS.md applies,
            // used to decide which AGENTS.md files to load.
            val observedPaths = LinkedHashMap<WorkspacePath, Boolean>()
            val instructions = Ref.ObjectRef<ProjectInstructionSet?>()
            val runtime = runtimeController
            // Each callback closes over this turn's ticket and holders; blockCall and failureState
            // do nothing when no project is chosen.
            val loop = AgentLoop(
                stream = { messages, offered, onDelta ->
                    textWindow.reset()
                    streamTurn(
                        context, lastSystem, client, ticket, streamPreview, sessionId, turnId, ready,
                        reasoningPreview, messages, offered, onDelta,
                    )
                },
                prepare = { call ->
                    prepareToolCall(call, executor, project, observedPaths, instructions, workspaceId, durable.toList())
                },
                awaitApproval = { request -> awaitApproval(approvals, request) },
                describeApproval = { request -> describeApprovalRequest(request, executor) },
                workspaceCurrent = { workspaceIdentityMatches(workspaceId) },
                contextUpdates = { messages -> projectUpdates(messages, project, workspaceId, instructions, observedPaths) },
                prepareMessages = { messages, force -> syncDurableMessages(context, durable, messages, force) },
                blockCall = { call -> if (workspace == null) null else toolCallFailureCode(call, runtime) },
                beforeMutation = {
                    checkpointGuard(workspaceId, checkpointBroken, checkpointId, runtime, needsPostCheck, mutationStartedSincePost)
                },
                failureState = { if (workspace == null) "" else agentFailureStateOf(runtime).orEmpty() },
            )
            val result = startTurnResult(
                {
                    runLoop(
                        loop, durable, tools, autonomyMode, streamPreview, ticket, textWindow, reasoningPreview,
                        checkpointId, mutationStartedSincePost, workspaceId, checkpointBroken, runtime, needsPostCheck,
                    )
                },
                workspaceId,
                durable,
            )
            // The identity is read once the loop ends, so the Undo offer goes to the project the
            // turn ended with.
            finishTurn(ticket, sessionId, turnId, ready, result, workspaceId.element, checkpointId.element)
        } catch (e: CancellationException) {
            // NonCancellable lets the stopped transcript be saved even though the job is already
            // cancelled.
            withContext(NonCancellable) { finishCancelledTurn(ticket, sessionId, durable.toList()) }
            throw e
        } catch (e: ChatFullException) {
            finishChatFullTurn(ticket, durable.toList())
            // Only the newest turn adds the New session action to the error row.
            if (ticket == generation) _uiState.update { it.copy(errorAction = ChatErrorAction.NewSession) }
        } catch (e: Exception) {
            // The usage-limit flag is set only for ProviderError.UsageLimit, so the screen can
            // treat the plan's limit apart from other errors.
            failTurn(ticket, errorText(e), ChatErrorAction.Retry, e is ProviderError.UsageLimit)
        }
    }

    private suspend fun finishTurn(
        ticket: Long,
        sessionId: String?,
        turnId: String,
        ready: ProviderRuntimeResult.Ready,
        result: AgentRunResult,
        workspaceId: String?,
        checkpointId: String?,
    ) {
        // A superseded turn neither saves nor touches the state.
        if (ticket != generation) return
        // Saved with the interrupted flag cleared, since this turn reached its end.
        persistTurn(activeMessages, false)
        _uiState.update {
            it.turnEnded().copy(
                canResume = false,
                info = when (result.stopReason) {
                    AgentStopReason.WorkspaceChanged -> "The project changed, so Rivet stopped. Check the chosen folder."
                    AgentStopReason.RuntimeFailure -> "Rivet stopped because the project's runtime failed. Check the project before continuing."
                    else -> it.info
                },
            )
        }
        // Undo is offered only when the turn took a checkpoint in a project.
        if (checkpointId != null && workspaceId != null) {
            offerTurnUndo(runtimeController, workspaceId, checkpointId, ticket)
        }
        val store = sessions ?: return
        val id = sessionId ?: _uiState.value.currentSessionId ?: return
        try {
            val usage = store.usage(id)
            _uiState.update { if (it.currentSessionId == id) it.copy(usage = usage) else it }
            val header = store.list().also { list -> _uiState.update { it.copy(sessions = list) } }
                .find { it.id == id }
            // A title is requested only for sessions still marked auto-titled and still named "New
            // session".
            if (header != null && header.autoTitle && header.title == "New session") {
                requestTitle(store, id, turnId, ready, result.messages)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    private fun requestTitle(
        store: CodingSessions,
        sessionId: String,
        turnId: String,
        ready: ProviderRuntimeResult.Ready,
        messages: List<AgentMessage>,
    ) {
        // A transcript with no user message gets no title.
        val prompt = messages.firstOrNull { it.role == AgentRole.User }?.text ?: return
        // Captured now; a rename before the reply arrives moves titleRenameRevision on, and
        // applyGeneratedTitle receives this older value.
        val revision = titleRenameRevision
        viewModelScope.launch(Dispatchers.IO) {
            // The title request sends only the first user message, cut to 2,000 characters, at the
            // default reasoning level.
            val request = AgentRequest(
                model = ready.config.model,
                system = TITLE_SYSTEM,
                messages = listOf(AgentMessage(AgentRole.User, prompt.take(2_000))),
                reasoning = ReasoningLevel.Default,
            )
            try {
                val response = requestTitleResponse(ready.config, ready, request)
                applyGeneratedTitle(store, sessionId, turnId, ready.config, response, request, this@ChatViewModel, revision)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed title request calls clearAutoTitle on the session; a failure there as
                // well is dropped.
                try {
                    store.clearAutoTitle(sessionId)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }

    /** The state once a turn has ended, however it ended: nothing runs, streams or waits. */
    private fun ChatUiState.turnEnded() = copy(
        isRunning = false,
        streamingText = "",
        streamingReasoning = "",
        activity = null,
        toolLifecycle = emptyList(),
        commandConfirmationPending = false,
        pendingApproval = null,
    )

    private suspend fun failTurn(ticket: Long, message: String, action: ChatErrorAction?, usageLimited: Boolean = false) {
        if (ticket != generation) return
        try {
            // The failed turn is shown as an error with its own action, not as an interrupted turn
            // to resume.
            sessionStore.markInterrupted(false)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        _uiState.update {
            it.turnEnded().copy(
                error = message,
                errorAction = action,
                usageLimited = usageLimited,
            )
        }
    }

    // Ready never reaches here from runTurn, so it maps to an empty message.
    private fun providerProblem(result: ProviderRuntimeResult): String = when (result) {
        ProviderRuntimeResult.NoProvider -> "Add a provider in Settings to start chatting."
        is ProviderRuntimeResult.MissingKey -> "${result.config.name.ifBlank { "This provider" }} has no API key. Add it in Settings."
        is ProviderRuntimeResult.SignInRequired -> "Sign in with ChatGPT again to keep using your plan."
        is ProviderRuntimeResult.Ready -> ""
    }

    // Provider errors use their own text, mirror failures show their code, and other errors show
    // their message or a generic line when it is blank.
    private fun errorText(e: Exception): String = when (e) {
        is ProviderError -> e.text()
        is MirrorFailure -> "Rivet couldn't use the project (${e.code})."
        else -> e.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
    }

    // Built per turn for the project the turn started with; previews are launched with that bound
    // identity.
    private fun createToolExecutor(workspace: SafWorkspace, boundWorkspaceId: String): AgentToolExecutor =
        AgentToolExecutor(
            workspace = SafAgentWorkspace(workspace),
            currentIdentity = bindCurrentIdentity(workspaceSelection),
            safCheck = bindRequireSafCurrent(runtimeController),
            runCommand = bindRunCommand(runtimeController),
            startPreview = { root, entry -> launchPreview(runtimeController, workspace, boundWorkspaceId, root, entry) },
            gitStatus = bindGitStatus(runtimeController),
            gitDiffSource = bindGitDiff(runtimeController),
            managedProcesses = managedProcesses,
            downloader = ProjectDownloader(directory = appContext.cacheDir),
        )

    private fun systemPrompt(): String {
        val project = _uiState.value.projectName
        return buildString {
            append("You are Rivet, a coding agent in an Android app. Answer the user plainly and briefly.")
            // Only a turn with a project is told about tools and relative paths.
            if (project != null) {
                append(" You work on the project folder \"")
                append(project)
                append("\" through the tools you are offered; paths are relative to its root.")
                append(" Read before you change a file, and say what you changed.")
            } else {
                append(" No project folder is chosen, so you have no tools; the user can choose one in the chat.")
            }
        }
    }

    /** Gives every tool call that has no result an interrupted result, so the transcript can be sent. */
    private fun closeOpenToolCalls(messages: List<AgentMessage>): List<AgentMessage> {
        // Only the last message is checked. Example: an assistant message with two tool calls and
        // nothing after it gets one Tool message holding two error results marked interrupted.
        val last = messages.lastOrNull() ?: return messages
        if (last.role != AgentRole.Assistant || last.toolCalls.isEmpty()) return messages
        return messages + AgentMessage(
            AgentRole.Tool,
            toolResults = last.toolCalls.map { call ->
                AgentToolResult(call.id, call.name, """{"error":"interrupted"}""", isError = true, summary = "Stopped  ${call.name}")
            },
        )
    }

    companion object {
        /** Tools that change the project: they wait until newly loaded AGENTS.md text was seen. */
        val MUTATION_TOOLS: Set<String> = setOf(
            "write_file", "patch_file", "create_file", "create_directory", "move_path", "rename_path",
            "delete_path", "download_file", "run_command",
        )

        /** Command blockers the user can clear with "Retry project changes". */
        val SYNC_RECOVERY_CODES: Set<String> = setOf("sync_required", "conflict")

        /**
         * Sent as the system text of the title request built in requestTitle.
         */
        private const val TITLE_SYSTEM =
            "Write a short title (at most six words) for a conversation that starts with the user's message. Reply with the title only."

        /** The working line shown while the tool [name] runs. */
        fun activityFor(name: String): String = when (name) {
            "list_files", "list_directory" -> "Looking through files…"
            "read_file" -> "Reading files…"
            "search_files" -> "Searching…"
            "write_file", "create_file", "patch_file" -> "Editing files…"
            "create_directory" -> "Creating folders…"
            "move_path", "rename_path" -> "Moving files…"
            "delete_path" -> "Deleting…"
            "download_file" -> "Downloading…"
            "run_command" -> "Running a command…"
            "start_preview" -> "Starting a preview…"
            "stop_process", "list_processes" -> "Checking processes…"
            "git_status", "git_diff" -> "Checking changes…"
            else -> "Working on it…"
        }
    }
}

/** What the Undo row offers: the changed files and the checkpoint that undoes them. */
data class UndoRow(val files: List<String>, val fileCount: Int, val checkpointId: String)

/** A change of the chosen project during a turn; [workspaceId] is set when the turn may take it up. */
data class WorkspaceChange(val workspaceId: String?)

/** The message for a failed Undo (or project sync), by the failure's code. */
internal fun undoFailureMessage(failure: Exception?): String = when ((failure as? MirrorFailure)?.code) {
    "conflict" -> "A file changed outside Rivet since this turn, so Rivet left the project as it is."
    "workspace_unavailable", "workspace_changed" -> "Rivet can't reach the project folder. Choose it again and retry."
    else -> "Rivet couldn't undo these changes. Check the project before continuing."
}
