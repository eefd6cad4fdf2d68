/*
 * An immutable value that records an entry's identity, parent, kind, optional state and recursive
 * flag.
 */
package com.rennolia.rivet.workspace

data class WorkspaceStructuralStamp(
    val documentId: String,
    val parentDocumentId: String,
    val directory: Boolean,
    val state: String?,
    val recursive: Boolean
)
