package com.rennolia.rivet.runtime

/** What a finished command left: its exit code and the captured (possibly cut) output. */
internal data class CommandOutput(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val stdoutTruncated: Boolean,
    val stderrTruncated: Boolean,
    val timedOut: Boolean,
)
