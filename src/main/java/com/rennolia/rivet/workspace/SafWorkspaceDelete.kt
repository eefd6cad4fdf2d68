/*
 * Deletes an entry through the provider, then fails with PROVIDER if the parent listing still
 * shows its document ID.
 */
package com.rennolia.rivet.workspace

import android.provider.DocumentsContract

@Suppress("ThrowsCount")
internal suspend fun SafWorkspace.deleteEntry(
    entry: WorkspaceEntry,
    path: WorkspacePath,
) {
    val deleted = DocumentsContract.deleteDocument(resolver, uri(entry.documentId))
    if (!deleted) fail(WorkspaceFailure.Reason.PROVIDER)
    // Verify the document is really gone from its parent listing.
    val parent = resolve(path.parent())
    children(parent, 5000)
        .any { child -> child.documentId == entry.documentId }
        .takeIf { found -> found }
        ?.let { fail(WorkspaceFailure.Reason.PROVIDER) }
}
