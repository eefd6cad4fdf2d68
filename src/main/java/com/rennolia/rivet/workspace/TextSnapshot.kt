package com.rennolia.rivet.workspace

/** Immutable snapshot of a file's text with its hash, size and modification time. */
data class TextSnapshot private constructor(
    val path: WorkspacePath,
    val text: String,
    val sha256: String,
    val size: Long,
    val modifiedTime: Long?,
) {
    internal companion object {
        fun of(path: WorkspacePath, text: String, sha256: String, size: Long, modifiedTime: Long?) =
            TextSnapshot(path, text, sha256, size, modifiedTime)
    }
}
