package com.rennolia.rivet.runtime

/**
 * A command run in the project's mirror: its exit code and output, and how its changes were
 * synced back to the project.
 */
data class RuntimeCommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val stdoutTruncated: Boolean,
    val stderrTruncated: Boolean,
    val timedOut: Boolean,
    val sync: MirrorSyncResult,
)
