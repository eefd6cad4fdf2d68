/*
 * Runs shell commands through CommandProcess in a fresh temp directory with a fixed environment
 * array, then drives BoundedCapture on its own to check how a cut multibyte character is dropped.
 */
package com.rennolia.rivet.runtime

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CommandProcess through the native bridge: output, exit code, timeout and the output cap. */
@RunWith(RobolectricTestRunner::class)
class CommandProcessTest {
    private val cwd: File = Files.createTempDirectory("rivet-command").toFile()
    private val environment = arrayOf("PATH=/usr/local/bin:/usr/bin:/bin", "GREETING=hello")

    @Test
    fun runsInItsDirectoryWithItsEnvironment() = runBlocking {
        val output = CommandProcess().run("echo \$GREETING; pwd; echo oops >&2; exit 3", cwd.path, environment, 10_000)
        assertEquals(3, output.exitCode)
        // pwd prints the resolved path, so the expectation uses canonicalPath in case the temp
        // directory sits behind a symlink.
        assertEquals("hello\n${cwd.canonicalPath}\n", output.stdout)
        assertEquals("oops\n", output.stderr)
        assertFalse(output.timedOut)
    }

    @Test
    fun stopsTheWholeGroupAtTheTimeout() = runBlocking {
        val started = System.nanoTime()
        // One sleep runs in the background. Finishing well under 30 s therefore shows the timeout
        // also stopped the background job, not only the shell.
        val output = CommandProcess().run("echo before; sleep 30 & sleep 30", cwd.path, environment, 500)
        val elapsedMs = (System.nanoTime() - started) / 1_000_000
        assertTrue(output.timedOut)
        assertEquals("before\n", output.stdout)
        assertTrue("took $elapsedMs ms", elapsedMs < 6_000)
    }

    @Test
    fun capsTheCapturedOutput() = runBlocking {
        // Writes 200,000 'a' bytes to stdout. The capture stops at exactly DefaultLimit while the
        // command still exits with 0.
        val output = CommandProcess().run("head -c 200000 /dev/zero | tr '\\0' a", cwd.path, environment, 10_000)
        assertEquals(0, output.exitCode)
        assertTrue(output.stdoutTruncated)
        assertEquals(BoundedCapture.DefaultLimit, output.stdout.length)
        assertFalse(output.stderrTruncated)
    }

    @Test
    fun boundedCaptureDropsACutCharacter() {
        val capture = BoundedCapture(4)
        // Worked bytes: in UTF-8, "abcé" is 5 bytes because é takes two. A limit of 4 keeps only
        // half of é, which is dropped, leaving "abc".
        val bytes = "abcé".toByteArray()
        capture.append(bytes, bytes.size)
        assertTrue(capture.truncated)
        assertEquals("abc", capture.text())
    }
}
