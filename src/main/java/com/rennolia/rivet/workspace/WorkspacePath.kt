package com.rennolia.rivet.workspace

/** A normalized path inside the project tree, segments joined by '/'; [ROOT] is the empty path. */
data class WorkspacePath private constructor(val value: String) {
    /** The last segment; empty for [ROOT]. */
    val name: String get() = value.substringAfterLast('/')

    /** The path's segments, none for [ROOT]. */
    val segments: List<String> get() = if (value.isEmpty()) emptyList() else value.split('/')

    /** The containing path; [ROOT] is its own parent. */
    fun parent(): WorkspacePath = if ('/' in value) WorkspacePath(value.substringBeforeLast('/')) else ROOT

    fun child(name: String): WorkspacePath = of(if (value.isEmpty()) name else "$value/$name")

    override fun toString(): String = value

    companion object {
        val ROOT = WorkspacePath("")

        /**
         * Parses a path relative to the root. Empty and "." segments and a leading '/' are
         * dropped; ".." or a NUL character fails with INVALID_PATH.
         */
        fun of(raw: String): WorkspacePath {
            val segments = raw.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
            if (segments.any { it == ".." || '\u0000' in it }) throw WorkspaceFailure(WorkspaceFailure.Reason.INVALID_PATH)
            return WorkspacePath(segments.joinToString("/"))
        }
    }
}
