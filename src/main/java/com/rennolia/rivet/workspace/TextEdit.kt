package com.rennolia.rivet.workspace

/** Replacement of [oldText] with [newText]. */
data class TextEdit(val oldText: String, val newText: String)
