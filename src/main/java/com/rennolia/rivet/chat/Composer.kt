package com.rennolia.rivet.chat

/**
 * The prompt to send from `draft`, or null when there is nothing to send.
 * Trims surrounding whitespace, and refuses while the composer is locked.
 */
fun draftToSend(draft: String, canSend: Boolean): String? {
    if (!canSend) return null
    val text = draft.trim()
    return text.ifBlank { null }
}

/** The unsent draft held for `sessionId`; empty when there is none. */
fun draftFor(drafts: Map<String, String>, sessionId: String?): String =
    drafts[sessionId ?: ""].orEmpty()

/**
 * `drafts` with `sessionId`'s draft set to `text`. An empty draft is the same as
 * none, so it is removed rather than stored.
 */
fun withDraft(
    drafts: Map<String, String>,
    sessionId: String?,
    text: String,
): Map<String, String> {
    val key = sessionId ?: ""
    return if (text.isEmpty()) drafts - key else drafts + (key to text)
}
