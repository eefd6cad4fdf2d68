package com.rennolia.rivet.storage

/**
 * One row of the conversation history: what the list shows without loading the transcript.
 * [autoTitle] is set while the title may still be replaced by a generated one.
 */
data class CodingSessionHeader(
    val id: String,
    val title: String,
    val pinned: Boolean = false,
    val autoTitle: Boolean = true,
    val workspaceId: String? = null,
    val interrupted: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
