/*
 * Creates a document under parent and, if the provider gave a renamable non-directory file another
 * name, tries renaming it to the requested one.
 */
package com.rennolia.rivet.workspace

import android.provider.DocumentsContract
import java.util.concurrent.CancellationException

@Suppress("LongMethod", "ThrowsCount", "TooGenericExceptionCaught")
internal suspend fun SafWorkspace.createChild(
    parent: WorkspaceEntry,
    mime: String,
    path: WorkspacePath,
): WorkspaceEntry {
    val uri =
        DocumentsContract.createDocument(resolver, uri(parent.documentId), mime, path.name)
            ?: fail(WorkspaceFailure.Reason.PROVIDER)
    val created = returnedChild(parent, uri)
    if (mime == DocumentsContract.Document.MIME_TYPE_DIR || created.path.name == path.name || !created.capabilities.rename) return created

    // The provider picked another name; rename only if no sibling already holds the requested one.
    val siblings = children(parent, 5000)
    if (siblings.any { child -> child.path.name == path.name }) return created
    val renamed =
        try {
            DocumentsContract.renameDocument(resolver, uri(created.documentId), path.name)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            null
        }
    // A null or failed rename falls back to the created document's URI before the entry is read
    // again.
    return returnedChild(parent, renamed ?: uri(created.documentId))
}
