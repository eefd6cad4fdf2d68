/*
 * Exposes the workspace selection's currentIdentity lookup as a suspend function reference.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.workspace.WorkspaceSelection

internal fun bindCurrentIdentity(selection: WorkspaceSelection): suspend () -> String? =
    selection::currentIdentity
