package com.rennolia.rivet.ui.chat

/**
 * [text] ready for display: control characters other than newline and tab and the bidirectional
 * override marks are dropped, and an unpaired surrogate becomes U+FFFD.
 */
fun displaySafeText(text: String): String = buildString(text.length) {
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            Character.isHighSurrogate(c) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1]) -> {
                append(c).append(text[i + 1])
                i++
            }
            Character.isSurrogate(c) -> append('\uFFFD')
            c == '\n' || c == '\t' -> append(c)
            Character.isISOControl(c) -> Unit
            c in '\u202A'..'\u202E' || c in '\u2066'..'\u2069' || c == '\u200E' || c == '\u200F' || c == '\u061C' -> Unit
            else -> append(c)
        }
        i++
    }
}

/** This text ready for display; see [displaySafeText]. */
@JvmName("displaySafeTextOf")
fun String.displaySafeText(): String = displaySafeText(this)
