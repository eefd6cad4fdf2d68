package com.rennolia.rivet.storage

import com.rennolia.rivet.agent.AgentMessage

/** Whole-session persistence so the agent transcript survives process death. */
interface AgentSessionPersistence {
  /** Load the persisted session. */
  suspend fun load(): AgentSession

  /** Persist the full message list and interrupted state. */
  suspend fun save(
    messages: List<AgentMessage>,
    interrupted: Boolean,
  )

  /** Persist the interrupted flag. */
  suspend fun markInterrupted(interrupted: Boolean)

  /** Drop the persisted session. */
  suspend fun clear()

  /**
   * Whether [save]([messages]) would stay within the serialized-size cap once
   * [reservedEncodedBytes] of additional persisted state is added.
   */
  fun canSaveWithReserve(
    messages: List<AgentMessage>,
    reservedEncodedBytes: Int,
  ): Boolean
}
