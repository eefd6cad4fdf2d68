/*
 * Suspends until the workspace selection's identity differs from the id read from the shared
 * reference when the call starts.
 */
package com.rennolia.rivet.chat

import kotlin.jvm.internal.Ref

internal suspend fun awaitWorkspaceChange(model: ChatViewModel, workspaceId: Ref.ObjectRef<String?>) {
    model.workspaceSelection.awaitIdentityChange(workspaceId.element)
}
