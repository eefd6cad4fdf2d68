/*
 * Renames the document through DocumentsContract inside io, fails with PROVIDER on a null result,
 * and builds the entry from the returned URI under parent.
 */
package com.rennolia.rivet.workspace

import android.provider.DocumentsContract

internal suspend fun SafWorkspace.renameDocumentEntry(
    entry: WorkspaceEntry,
    newName: String,
    parent: WorkspaceEntry,
): WorkspaceEntry = io {
    val result = DocumentsContract.renameDocument(resolver, uri(entry.documentId), newName)
        ?: return@io fail(WorkspaceFailure.Reason.PROVIDER)
    returnedChild(parent, result)
}
