/*
 * Decides whether a workspace mutation may go ahead under a checkpoint, returning null to allow it
 * or a failure code to refuse. The caller owns the state in the Ref holders. On first use the
 * guard begins a checkpoint. While a post check is pending, it checks that checkpoint against the
 * post state. Once a check fails, a broken flag stays set.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.MirrorFailure
import com.rennolia.rivet.runtime.RuntimeController
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun checkpointGuard(
    workspaceId: Ref.ObjectRef<String?>,
    checkpointBroken: Ref.BooleanRef,
    checkpointId: Ref.ObjectRef<String?>,
    runtime: RuntimeController,
    needsPostCheck: Ref.BooleanRef,
    mutationStartedSincePost: Ref.BooleanRef,
): String? {
    val activeWorkspace = workspaceId.element
    // A missing workspace or an already broken checkpoint refuses at once, without calling the
    // runtime.
    if (activeWorkspace == null || checkpointBroken.element) return "checkpoint_unavailable"
    try {
        val activeCheckpoint = checkpointId.element
        if (activeCheckpoint == null) {
            // The first call only creates the checkpoint, and any pending post check waits for a
            // later call.
            checkpointId.element = runtime.beginCheckpoint(activeWorkspace)
        } else if (needsPostCheck.element) {
            // A checkpoint that no longer matches the post state cannot be trusted any more.
            if (!runtime.checkpointMatchesPost(activeWorkspace, activeCheckpoint)) {
                checkpointBroken.element = true
            } else {
                needsPostCheck.element = false
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it never becomes a failure code.
        throw e
    } catch (failure: MirrorFailure) {
        // Three workspace-level codes pass through as they are, and any other mirror failure
        // becomes checkpoint_unavailable.
        return if (
            failure.code == "sync_required" ||
            failure.code == "workspace_unavailable" ||
            failure.code == "workspace_changed"
        ) {
            failure.code
        } else "checkpoint_unavailable"
    }
    // A mutation counts as started since the last post only while the checkpoint is still intact.
    if (!checkpointBroken.element) mutationStartedSincePost.element = true
    if (checkpointBroken.element) return "checkpoint_unavailable"
    return null
}
