package com.rennolia.rivet.storage

import com.rennolia.rivet.agent.AgentMessage
import kotlinx.serialization.Serializable

/** Persisted state of an agent session: the conversation transcript and its metadata. */
@Serializable
data class AgentSession(
  val messages: List<AgentMessage> = emptyList(),
  val interrupted: Boolean = false,
  /** Session identifier, or null when none has been assigned. */
  val id: String? = null,
  /** Display title, or null when none has been set. */
  val title: String? = null,
  /** The workspace this session is bound to, or null for a workspace-less session. */
  val workspaceId: String? = null,
  /** Summary of older turns; empty when there is none. */
  val summary: String = "",
)
