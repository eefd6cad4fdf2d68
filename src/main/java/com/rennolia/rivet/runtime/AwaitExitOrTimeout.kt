package com.rennolia.rivet.runtime

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Exit code of a command and whether the timeout ended it. */
internal data class CommandExit(val exitCode: Int, val timedOut: Boolean)

/**
 * Waits up to [timeoutMs] for [exit]; past it, [onTimeout] stops the command and its code is
 * returned as timed out.
 */
internal suspend fun awaitExitOrTimeout(
    exit: CompletableDeferred<Int>,
    timeoutMs: Long,
    onTimeout: suspend () -> Int,
): CommandExit {
    val code = withTimeoutOrNull(timeoutMs) { exit.await() }
    return if (code != null) CommandExit(code, false) else CommandExit(onTimeout(), true)
}
