package com.rennolia.rivet.runtime

import android.app.Application
import com.rennolia.rivet.stubs.LocalDocumentsProvider
import com.rennolia.rivet.workspace.WorkspaceSelection
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * RuntimeController over a local folder served by the documents stand-in: commands in the
 * mirror, sync with a conflict, checkpoint and Undo, git, the preview and the process list.
 */
@RunWith(RobolectricTestRunner::class)
class RuntimeControllerTest {
    private lateinit var folder: File
    private lateinit var selection: WorkspaceSelection
    /**
     * Shared with the controller so the tests can list and stop the processes it starts.
     */
    private lateinit var processes: ManagedProcesses
    private lateinit var runtime: RuntimeController
    /**
     * The selected workspace's identity, which process listing and checkpoints take as their key.
     */
    private lateinit var identity: String

    @Before
    fun setUp() = runBlocking {
        val application: Application = RuntimeEnvironment.getApplication()
        folder = Files.createTempDirectory("rivet-project").toFile()
        File(folder, "a.txt").writeText("first\n")
        File(folder, "c.txt").writeText("keep me\n")
        File(folder, "site").mkdirs()
        File(folder, "site/index.html").writeText("<h1>Preview</h1>\n")
        val tree = LocalDocumentsProvider.install(folder)
        selection = WorkspaceSelection(application)
        selection.select(tree)
        identity = requireNotNull(selection.currentIdentity())
        processes = ManagedProcesses()
        runtime = RuntimeController(application, selection, processes, Files.createTempDirectory("rivet-runtime").toFile())
    }

    @Test
    fun commandRunsInTheMirrorAndItsChangesReachTheFolder() = runBlocking {
        // The empty second argument runs the command at the project root; the next test passes
        // site instead.
        val result = runtime.runCommand("echo hi > hi.txt && cat hi.txt", "", 10_000)
        assertEquals(0, result.exitCode)
        assertEquals("hi\n", result.stdout)
        assertEquals(MirrorSync.Ok, result.sync.state)
        assertEquals("hi\n", File(folder, "hi.txt").readText())
        assertNull(runtime.commandBlocker())
    }

    @Test
    fun commandInASubfolderDeletesAndCreates() = runBlocking {
        // Running in site, ../c.txt is the root's c.txt. The sync must carry back both a deletion
        // outside the working folder and the new nested folders.
        val result = runtime.runCommand("rm ../c.txt && mkdir -p new/deep && echo x > new/deep/x.txt", "site", 10_000)
        assertEquals(0, result.exitCode)
        assertFalse(File(folder, "c.txt").exists())
        assertEquals("x\n", File(folder, "site/new/deep/x.txt").readText())
    }

    @Test
    fun fileChangedOnBothSidesIsAConflictAndTheFolderKeepsItsVersion() = runBlocking {
        val outside = File(folder, "a.txt").absolutePath
        // The absolute path targets the real folder, not the mirror, so one command changes a.txt
        // on both sides with different text.
        val result = runtime.runCommand("echo mirror > a.txt && echo b > b.txt && echo outside > '$outside'", "", 10_000)
        // Only a.txt differs on both sides, so it is the lone conflict and the folder's text wins.
        // b.txt, new only in the mirror, still reaches the folder.
        assertEquals(MirrorSync.Conflict, result.sync.state)
        assertEquals(listOf("a.txt"), result.sync.conflicts)
        assertEquals("outside\n", File(folder, "a.txt").readText())
        assertEquals("b\n", File(folder, "b.txt").readText())
        // The mirror took the folder's version back, so the next command sees it.
        assertEquals("outside\n", runtime.runCommand("cat a.txt", "", 10_000).stdout)
    }

    @Test
    fun timeoutIsReported() = runBlocking {
        val result = runtime.runCommand("sleep 20", "", 300)
        assertTrue(result.timedOut)
    }

    @Test
    fun runningCommandIsListedAndStopEndsIt() = runBlocking {
        // Runs on IO in the background so the test can watch the process list meanwhile.
        // started.txt proves that work done before the stop still syncs.
        val running = async(Dispatchers.IO) { runtime.runCommand("echo started > started.txt; sleep 20", "", 60_000) }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s. single() below fails if the command never appeared or
        // if more than one did.
        while (processes.activeForWorkspace(identity).isEmpty() && System.currentTimeMillis() < deadline) delay(20)
        val process = processes.activeForWorkspace(identity).single()
        assertEquals(ManagedProcessKind.Command, process.kind)
        assertNull(process.url)
        delay(300)
        assertTrue(processes.stop(process.id, identity))
        val result = withTimeout(10_000) { running.await() }
        assertEquals("Stopped.", result.stderr)
        assertTrue(processes.processes.value.isEmpty())
        // What the command did before it was stopped still reaches the folder.
        assertEquals("started\n", File(folder, "started.txt").readText())
    }

    @Test
    fun undoPutsTheFolderBackAsItWas() = runBlocking {
        val checkpoint = runtime.beginCheckpoint(identity)
        // Worked case: the command edits a.txt, deletes c.txt and creates out with out/n.txt, so
        // the checkpoint lists exactly those four paths, the folder itself included.
        runtime.runCommand("echo changed > a.txt && rm c.txt && mkdir out && echo n > out/n.txt", "", 10_000)
        runtime.recordCheckpointPost(identity, checkpoint)
        assertTrue(runtime.checkpointMatchesPost(identity, checkpoint))
        assertTrue(runtime.finishCheckpoint(identity, checkpoint))
        val latest = assertNotNullAndGet(runtime.latestCheckpoint())
        assertEquals(checkpoint, latest.id)
        assertEquals(listOf("a.txt", "c.txt", "out", "out/n.txt"), latest.files.sorted())

        // Undo restores the edited and deleted files, removes the created folder and leaves no
        // latest checkpoint.
        assertEquals(MirrorSync.Ok, runtime.undoLastCheckpoint().state)
        assertEquals("first\n", File(folder, "a.txt").readText())
        assertEquals("keep me\n", File(folder, "c.txt").readText())
        assertFalse(File(folder, "out").exists())
        assertNull(runtime.latestCheckpoint())
    }

    @Test
    fun undoRefusesAPathChangedSinceTheTurn() = runBlocking {
        val checkpoint = runtime.beginCheckpoint(identity)
        runtime.runCommand("echo changed > a.txt", "", 10_000)
        runtime.recordCheckpointPost(identity, checkpoint)
        assertTrue(runtime.finishCheckpoint(identity, checkpoint))
        // The hand edit comes after the checkpoint is finished, so Undo reports a.txt as a
        // conflict and keeps the hand-edited text.
        File(folder, "a.txt").writeText("edited by hand\n")
        val result = runtime.undoLastCheckpoint()
        assertEquals(MirrorSync.Conflict, result.state)
        assertEquals(listOf("a.txt"), result.conflicts)
        assertEquals("edited by hand\n", File(folder, "a.txt").readText())
    }

    @Test
    fun checkpointNoticesAChangeFromOutside() = runBlocking {
        val checkpoint = runtime.beginCheckpoint(identity)
        runtime.runCommand("echo changed > a.txt", "", 10_000)
        runtime.recordCheckpointPost(identity, checkpoint)
        // The command never touched c.txt, yet changing it after the post state was recorded makes
        // the check fail. The new text is also longer, so its size differs too.
        File(folder, "c.txt").writeText("changed outside, longer\n")
        assertFalse(runtime.checkpointMatchesPost(identity, checkpoint))
    }

    @Test
    fun checkpointForAnotherWorkspaceFails() = runBlocking {
        val failure = runCatching { runtime.beginCheckpoint("content://elsewhere/tree/x") }.exceptionOrNull()
        // The cast fails the test if something other than MirrorFailure is thrown, or if nothing
        // is thrown.
        assertEquals("workspace_changed", (failure as MirrorFailure).code)
    }

    @Test
    fun previewServesTheEntryAndStops() = runBlocking {
        val workspace = requireNotNull(selection.workspace())
        // Serves site, with index.html as entry, for a project named demo on a loopback URL whose
        // port is not fixed.
        val launch = runtime.startPreview(workspace, identity, "demo", "site", "index.html")
        assertEquals("index.html", launch.entry)
        assertTrue(launch.url, launch.url.startsWith("http://127.0.0.1:"))
        val connection = URL(launch.url).openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        assertEquals("<h1>Preview</h1>\n", connection.inputStream.bufferedReader().readText())

        // The preview is listed for the workspace with its URL and project name, whereas a listed
        // command has a null url.
        val listed = processes.activeForWorkspace(identity).single()
        assertEquals(launch.processId, listed.id)
        assertEquals(ManagedProcessKind.Preview, listed.kind)
        assertEquals(launch.url, listed.url)
        assertEquals("demo", listed.projectName)

        assertTrue(processes.stop(launch.processId, identity))
        assertTrue(processes.processes.value.isEmpty())
        // After stop, a new connection must be refused, so the server itself is closed and not
        // just removed from the list.
        val refused = runCatching { (URL(launch.url).openConnection() as HttpURLConnection).responseCode }.exceptionOrNull()
        assertTrue("$refused", refused is ConnectException)
    }

    @Test
    fun gitStatusAndDiffShowAChangedFile() = runBlocking {
        // Name and email go through -c so the commit works without any git identity configured.
        val setup = "git init -q && git -c user.name=t -c user.email=t@t add -A && " +
            "git -c user.name=t -c user.email=t@t commit -q -m init"
        assertEquals(0, runtime.runCommand(setup, "", 30_000).exitCode)
        // The edit is made straight in the folder, not by a command, and gitStatus must still see
        // it.
        File(folder, "a.txt").writeText("second\n")

        val status = runtime.gitStatus()
        assertTrue(status.repository)
        // " M" is git's short-status code for a work-tree change that is not staged.
        assertEquals(listOf(RepositoryChange("a.txt", " M")), status.changes)
        val diff = runtime.gitDiff("a.txt")
        assertTrue(diff.repository)
        assertTrue(diff.text, diff.text.contains("-first") && diff.text.contains("+second"))
    }

    @Test
    fun gitStatusOutsideARepository() = runBlocking {
        assertFalse(runtime.gitStatus().repository)
    }

    private fun <T> assertNotNullAndGet(value: T?): T {
        assertNotNull(value)
        return value!!
    }
}
