package com.rennolia.rivet.chat

/** Turns a title model's reply into a session title. */
object ConversationTitle {
    const val MAX_LENGTH = 60

    /**
     * The first non-empty line without quotes, markdown marks, a "Title:" prefix or a final
     * period, whitespace collapsed and cut to [MAX_LENGTH]; null when nothing is left.
     */
    fun sanitize(raw: String): String? {
        val line = raw.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        val title = line
            .removePrefix("Title:")
            .removePrefix("title:")
            .trim()
            .trim('"', '\'', '*', '#', '`', '_', ' ')
            .trimEnd('.')
            .replace(Regex("\\s+"), " ")
            .trim()
        if (title.isBlank()) return null
        return if (title.length > MAX_LENGTH) title.take(MAX_LENGTH).trimEnd() else title
    }
}
