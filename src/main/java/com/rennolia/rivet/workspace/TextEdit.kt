package com.rennolia.rivet.workspace

/** Replacement of [oldText] with [newText]. */
data class TextEdit constructor(val oldText: String, val newText: String)
