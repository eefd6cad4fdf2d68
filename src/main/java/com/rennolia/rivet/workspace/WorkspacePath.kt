package com.rennolia.rivet.workspace

/** A normalized path in the project, segments joined by '/'; [ROOT] is the empty path. */
data class WorkspacePath private constructor(val value: String) {
    val name: String get() = value.substringAfterLast('/')

    val segments: List<String> get() = if (value.isEmpty()) emptyList() else value.split('/')

    /** [ROOT] is its own parent. */
    fun parent(): WorkspacePath = if ('/' in value) WorkspacePath(value.substringBeforeLast('/')) else ROOT

    fun child(name: String): WorkspacePath = of("$value/$name")

    override fun toString(): String = value

    companion object {
        val ROOT = WorkspacePath("")

        /** Drops empty and "." segments; ".." or NUL fails with INVALID_PATH. */
        fun of(raw: String): WorkspacePath {
            val segments = raw.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
            if (segments.any { it == ".." || '\u0000' in it }) throw WorkspaceFailure(WorkspaceFailure.Reason.INVALID_PATH)
            return WorkspacePath(segments.joinToString("/"))
        }
    }
}
