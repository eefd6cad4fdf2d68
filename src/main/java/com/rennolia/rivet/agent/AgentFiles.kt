package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.SearchHit

/** A file's whole text after a read or a change, with its SHA-256 and byte size. */
data class AgentFileSnapshot(
    val path: String,
    val text: String,
    val sha256: String,
    val size: Long,
)

/** Part of a file's text: bytes [startOffset] to [endOffset] of [totalBytes]; [sha256] covers the whole file. */
data class AgentFileRegion(
    val path: String,
    val text: String,
    val sha256: String,
    val totalBytes: Long,
    val startOffset: Int,
    val endOffset: Int,
) {
    val size: Long get() = totalBytes
    val start: Long get() = startOffset.toLong()
}

/** A search's hits and what it read on the way. */
data class AgentSearchReport(
    val hits: List<SearchHit>,
    val filesRead: Int,
    val bytesRead: Long,
    val unreadableEntries: Int,
    val truncated: Boolean,
)

/** One replacement of a patch: [oldText] must occur exactly once. */
data class AgentTextEdit(val oldText: String, val newText: String)

/** A new empty file; [inspectionError] holds the failure code when it could not be read back. */
data class AgentCreatedFile(
    val path: String,
    val sha256: String?,
    val size: Long?,
    val inspectionError: String?,
)
