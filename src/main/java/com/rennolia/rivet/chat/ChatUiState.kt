package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentApprovalRequest
import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentToolLifecycle
import com.rennolia.rivet.storage.CodingSessionHeader
import com.rennolia.rivet.storage.SessionUsage

/** Everything the Chat and History screens show. */
data class ChatUiState(
    /** The visible transcript (at most the newest 100 messages). */
    val messages: List<AgentMessage> = emptyList(),
    /** Reasoning shown above the assistant message at that index of [messages]. */
    val messageReasoning: Map<Int, String> = emptyMap(),
    val streamingText: String = "",
    val streamingReasoning: String = "",
    val isRunning: Boolean = false,
    /** When the running turn started (System.currentTimeMillis), for the live status clock. */
    val turnStartedAt: Long = 0,
    val draft: String = "",
    val error: String? = null,
    val errorAction: ChatErrorAction? = null,
    /** The error is the ChatGPT plan's usage limit. */
    val usageLimited: Boolean = false,
    val info: String? = null,
    /** The last turn was interrupted and can be retried. */
    val canResume: Boolean = false,
    val activity: String? = null,
    val toolLifecycle: List<AgentToolLifecycle> = emptyList(),
    val commandConfirmationPending: Boolean = false,
    val pendingApproval: AgentApprovalRequest? = null,
    val pendingEditBatchId: String? = null,
    val forceFreshRuleEvaluationForTicket: Long? = null,
    val ruleSuggestions: List<String> = emptyList(),
    val compacting: Boolean = false,
    val sessions: List<CodingSessionHeader> = emptyList(),
    val currentSessionId: String? = null,
    val currentSessionTitle: String? = null,
    val usage: SessionUsage? = null,
    val projectName: String? = null,
    val projectBinding: ProjectBindingState = ProjectBindingState.Loading,
    /** The files the last turn changed, offered for Undo while [undoCheckpointId] is set. */
    val turnChanges: List<String> = emptyList(),
    val turnChangeCount: Int = 0,
    val undoCheckpointId: String? = null,
    val undoing: Boolean = false,
    val undoError: String? = null,
)

/** What the error row's button does. */
enum class ChatErrorAction { Retry, RetryProjectChanges, NewSession, OpenSettings }
