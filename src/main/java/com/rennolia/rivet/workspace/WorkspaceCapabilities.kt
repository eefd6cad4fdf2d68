package com.rennolia.rivet.workspace

/** Which mutating operations a workspace supports. */
data class WorkspaceCapabilities(
    val create: Boolean = false,
    val write: Boolean = false,
    val delete: Boolean = false,
    val rename: Boolean = false,
    val move: Boolean = false,
)
