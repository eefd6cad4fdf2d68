/*
 * Runs a native command and gathers its stdout and stderr into two bounded captures, returning
 * them with the exit code and a timeout flag. Native start yields a pid and two pipe descriptors.
 * Two IO coroutines drain the pipes while a daemon thread blocks on the exit status and completes
 * a deferred. An optional consumer gets text snapshots every 250 ms. On timeout or cancellation,
 * terminate escalates from SIGTERM to SIGKILL, and the readers get a bounded drain before the
 * pipes are force-closed.
 */
package com.rennolia.rivet.runtime

import android.os.ParcelFileDescriptor
import android.system.OsConstants
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class CommandProcess {

    suspend fun run(
        command: String,
        cwd: String,
        environment: Array<String>,
        timeoutMs: Long,
        onOutput: ((String, String) -> Unit)? = null,
    ): CommandOutput = coroutineScope {
        val handles = CommandNative.start(command, cwd, environment)
        // Index 0 is the pid and indexes 1 and 2 are the stdout and stderr descriptors; a pid of
        // zero or below throws before either descriptor is adopted.
        check(handles.size == 3 && handles[0] > 0)
        val pid = handles[0]
        val stdout = try {
            ParcelFileDescriptor.adoptFd(handles[1])
        } catch (error: Exception) {
            // If adopting fails, the child is killed and reaped and both raw descriptors are
            // closed, so nothing outlives the rethrown error.
            CommandNative.signalGroup(pid, OsConstants.SIGKILL)
            CommandNative.signalLeader(pid, OsConstants.SIGKILL)
            try {
                CommandNative.waitFor(pid)
            } catch (_: Exception) {
            }
            CommandNative.closeFd(handles[1])
            CommandNative.closeFd(handles[2])
            throw error
        }
        val stderr = try {
            ParcelFileDescriptor.adoptFd(handles[2])
        } catch (error: Exception) {
            CommandNative.signalGroup(pid, OsConstants.SIGKILL)
            CommandNative.signalLeader(pid, OsConstants.SIGKILL)
            try {
                CommandNative.waitFor(pid)
            } catch (_: Exception) {
            }
            // stdout already owns handles[1] here, so it is released through its
            // ParcelFileDescriptor instead of a raw close.
            stdout.close()
            CommandNative.closeFd(handles[2])
            throw error
        }
        val out = BoundedCapture()
        val err = BoundedCapture()
        // Each reader blocks in read until EOF or until its pipe is closed.
        val stdoutJob = async(Dispatchers.IO) { collect(stdout, out) }
        val stderrJob = async(Dispatchers.IO) { collect(stderr, err) }
        val exit = CompletableDeferred<Int>()
        // waitFor blocks, so it runs on its own daemon thread instead of tying up a dispatcher
        // thread; the deferred lets terminate and awaitExitOrTimeout observe the exit without
        // polling.
        Thread({
            try {
                exit.complete(CommandNative.waitFor(pid))
            } catch (error: Exception) {
                exit.completeExceptionally(error)
            }
        }, "RivetCommandWait-$pid").apply {
            isDaemon = true
            start()
        }
        // The consumer gets out.text() and err.text() on each 250 ms tick; its ordinary exceptions
        // are dropped so one bad call does not end streaming, but cancellation still stops the
        // loop.
        val streamJob = onOutput?.let { consumer ->
            launch(Dispatchers.Default) {
                while (true) {
                    delay(StreamIntervalMs)
                    try {
                        consumer(out.text(), err.text())
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
            }
        }

        try {
            val result = awaitExitOrTimeout(
                exit,
                timeoutMs,
                { terminate(pid, exit) },
            )

            // Descendants may still hold the pipes open; kill the group
            // before waiting for EOF.
            CommandNative.signalGroup(pid, OsConstants.SIGKILL)
            // Four times EscalationMs gives 3000 ms for EOF; if it does not arrive, closing the
            // pipes makes blocked reads throw IOException, which collect treats as the end.
            val completed = withTimeoutOrNull(EscalationMs * 4) {
                joinAll(stdoutJob, stderrJob)
            }
            if (completed == null) {
                stdout.close()
                stderr.close()
                stdoutJob.cancel()
                stderrJob.cancel()
            }
            CommandOutput(
                exitCode = result.exitCode,
                stdout = out.text(),
                stderr = err.text(),
                stdoutTruncated = out.truncated,
                stderrTruncated = err.truncated,
                timedOut = result.timedOut,
            )
        } catch (error: CancellationException) {
            // NonCancellable lets the awaits inside terminate and the reader join still suspend
            // while this scope is being cancelled.
            withContext(NonCancellable) {
                terminate(pid, exit)
                stdout.close()
                stderr.close()
                withTimeoutOrNull(EscalationMs * 4) {
                    joinAll(stdoutJob, stderrJob)
                }
            }
            throw error
        } finally {
            // The finally block runs on success, timeout and cancellation, so the group kill and
            // pipe closing happen on every exit path.
            streamJob?.cancel()
            CommandNative.signalGroup(pid, OsConstants.SIGKILL)
            stdout.close()
            stderr.close()
            stdoutJob.cancel()
            stderrJob.cancel()
        }
    }

    private fun collect(descriptor: ParcelFileDescriptor, output: BoundedCapture) {
        try {
            // The stream closes the descriptor when use returns.
            ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.append(buffer, count)
                }
            }
        } catch (_: IOException) {
            // The pipe is closed on timeout or cancellation, which ends the read.
        }
    }

    /**
     * If the leader exits within 750 ms of SIGTERM, its code is returned. Otherwise SIGKILL
     * follows and up to 3000 ms more is allowed. If it still has not exited, -SIGKILL is reported,
     * which is -9 on Linux.
     */
    private suspend fun terminate(pid: Int, exit: CompletableDeferred<Int>): Int {
        CommandNative.signalGroup(pid, OsConstants.SIGTERM)
        // Signal the leader directly if the group signal did not end it.
        if (!exit.isCompleted) {
            CommandNative.signalLeader(pid, OsConstants.SIGTERM)
        }
        val graceful = withTimeoutOrNull(EscalationMs) { exit.await() }
        CommandNative.signalGroup(pid, OsConstants.SIGKILL)
        if (!exit.isCompleted) {
            CommandNative.signalLeader(pid, OsConstants.SIGKILL)
        }
        return graceful ?: withTimeoutOrNull(EscalationMs * 4) { exit.await() }
            ?: -OsConstants.SIGKILL
    }

    private companion object {
        /**
         * EscalationMs is the grace period after SIGTERM, and four times it bounds both the
         * post-kill wait and the pipe drain.
         */
        const val EscalationMs = 750L
        const val StreamIntervalMs = 250L
    }
}
