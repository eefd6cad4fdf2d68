/*
 * A sync state, an optional path, and skipped and conflicting entries, empty unless given.
 */
package com.rennolia.rivet.runtime

data class MirrorSyncResult(
    val state: MirrorSync,
    val path: String? = null,
    val skipped: List<String> = listOf(),
    val conflicts: List<String> = listOf()
)
