package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.SearchHit

/** A file's text after a read or a change, with its SHA-256 and byte size. */
data class AgentFileSnapshot(val path: String, val text: String, val sha256: String, val size: Long)

/** Bytes [startOffset] to [endOffset] of a file's [totalBytes]; [sha256] covers the whole file. */
data class AgentFileRegion(val path: String, val text: String, val sha256: String, val totalBytes: Long, val startOffset: Int, val endOffset: Int) {
    val size: Long get() = totalBytes
    val start: Long get() = startOffset.toLong()
}

data class AgentSearchReport(val hits: List<SearchHit>, val filesRead: Int, val bytesRead: Long, val unreadableEntries: Int, val truncated: Boolean)

data class AgentTextEdit(val oldText: String, val newText: String)

/** A new empty file; [inspectionError] is the failure code when it could not be read back. */
data class AgentCreatedFile(val path: String, val sha256: String?, val size: Long?, val inspectionError: String?)
