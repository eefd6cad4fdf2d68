package com.rennolia.rivet.workspace

/** Search result with explicit scan metrics and a truncation marker. */
data class SearchReport(
    val hits: List<SearchHit>,
    val filesScanned: Int,
    val bytesScanned: Long,
    val entriesVisited: Int,
    val skipped: Int,
    val limited: Boolean,
)
