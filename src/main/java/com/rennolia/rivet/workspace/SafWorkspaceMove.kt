/*
 * Moves an entry from parent into target through the provider and reads the result under target,
 * then fails with PROVIDER if the source listing still holds the document.
 */
package com.rennolia.rivet.workspace

import android.provider.DocumentsContract

@Suppress("ThrowsCount")
internal suspend fun SafWorkspace.moveEntry(
    entry: WorkspaceEntry,
    parent: WorkspaceEntry,
    target: WorkspaceEntry,
): WorkspaceEntry {
    val moved =
        DocumentsContract.moveDocument(
            resolver,
            uri(entry.documentId),
            uri(parent.documentId),
            uri(target.documentId),
        ) ?: fail(WorkspaceFailure.Reason.PROVIDER)
    val returned = returnedChild(target, moved)
    // The source parent must no longer list the moved document.
    val source = children(parent, 5000)
    // An empty source listing skips the check, so the moved entry is returned directly.
    if (source.isEmpty()) return returned
    source
        .any { child -> child.documentId == entry.documentId }
        .takeIf { found -> found }
        ?.let { fail(WorkspaceFailure.Reason.PROVIDER) }
    return returned
}
