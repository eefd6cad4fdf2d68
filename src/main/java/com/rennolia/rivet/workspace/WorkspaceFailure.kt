package com.rennolia.rivet.workspace

/** A workspace operation that failed; the reason's code is the message. */
class WorkspaceFailure(val reason: Reason) : Exception(reason.code) {
    enum class Reason {
        NOT_FOUND, NOT_FILE, NOT_DIRECTORY, BINARY, TOO_LARGE, PROVIDER, ACCESS_LOST, INVALID_PATH, EXISTS, CONFLICT, CHANGED, UNSUPPORTED;

        /** The code the agent sees, e.g. "not_found". */
        val code: String get() = name.lowercase()
    }
}
