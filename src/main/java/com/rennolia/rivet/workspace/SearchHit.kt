package com.rennolia.rivet.workspace

/** A search match: a path whose name matched ([line] null) or a line of a file. */
data class SearchHit(
    val path: WorkspacePath,
    val line: Int?,
    val preview: String,
    val directory: Boolean,
)
