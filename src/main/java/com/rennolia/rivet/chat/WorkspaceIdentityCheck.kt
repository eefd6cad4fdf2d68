/*
 * Returns true when no identity is recorded yet; otherwise it is true only if the current
 * workspace selection still matches that identity.
 */
package com.rennolia.rivet.chat

import kotlin.jvm.internal.Ref

internal suspend fun ChatViewModel.workspaceIdentityMatches(
    workspaceId: Ref.ObjectRef<String?>,
): Boolean {
    if (workspaceId.element == null) return true
    return workspaceSelection.currentIdentity() == workspaceId.element
}
