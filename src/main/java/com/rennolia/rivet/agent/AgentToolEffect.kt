/*
 * Classifies what a tool does with three boolean flags that default to false, so each constant
 * names only the flags it turns on.
 */
package com.rennolia.rivet.agent

enum class AgentToolEffect(
    val changesWorkspace: Boolean = false,
    val requiresCheckpoint: Boolean = false,
    val requiresRuntimeBlocker: Boolean = false
) {
    ReadOnly,
    WorkspaceMutation(changesWorkspace = true, requiresCheckpoint = true),
    DestructiveWorkspaceMutation(changesWorkspace = true, requiresCheckpoint = true),
    ForegroundCommand(changesWorkspace = true, requiresCheckpoint = true, requiresRuntimeBlocker = true),
    Download(changesWorkspace = true, requiresCheckpoint = true),
    /**
     * Sets no flags, so its properties match ReadOnly.
     */
    PersistentProcess,
    /**
     * Needs a runtime blocker without changing the workspace or needing a checkpoint.
     */
    Preview(requiresRuntimeBlocker = true)
}
