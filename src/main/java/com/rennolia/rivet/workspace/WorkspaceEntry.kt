package com.rennolia.rivet.workspace

/** One document of the project tree as its provider reports it. */
data class WorkspaceEntry(
    val documentId: String,
    val path: WorkspacePath,
    val directory: Boolean,
    val mimeType: String,
    val size: Long?,
    val modifiedTime: Long?,
    val capabilities: WorkspaceCapabilities,
) {
    companion object {
        val ORDER: Comparator<WorkspaceEntry> = compareBy { it.path.value }
    }
}
