package com.rennolia.rivet.chat

/** The one-line working state shown while a turn runs. */
fun liveStatusLabel(
    activity: String?,
    toolRunning: Boolean,
    writing: Boolean,
    waitingForApproval: Boolean,
): String {
    if (waitingForApproval) return "Waiting for approval"
    if (toolRunning) return activity?.trim()?.trimEnd(*charArrayOf())
        ?.trim()?.takeIf { it.isNotBlank() } ?: "Working"
    return if (writing) "Writing" else "Thinking"
}

/** Appends the elapsed clock, built from whole seconds, to the status label. */
fun liveStatusLine(label: String, elapsedSeconds: Long): String {
    val safe = elapsedSeconds.coerceAtLeast(0)
    val time = if (safe < 60) "$safe" else {
        val minutes = safe / 60
        "$minutes${(safe % 60).toString().padStart(2, '0')}"
    }
    return "$label$time"
}

/** The reason project-changing actions are locked, or null when allowed. */
fun commandBusyReason(commandRunning: Boolean): String? =
    commandRunning.takeIf { it }?.let {
        "A command is running. Undo and retry work again when it finishes."
    }
