/*
 * Returns a callback that runs cancel() only when invoked, not when built.
 */
package com.rennolia.rivet.chat

internal fun ChatViewModel.startTurnCancel(): () -> Unit = {
    cancel()
}
