/*
 * One workspace path, its directory flag, and a size that may be null.
 */
package com.rennolia.rivet.agent

data class AgentWorkspaceEntry(
    val path: String,
    val directory: Boolean,
    val size: Long?,
)
