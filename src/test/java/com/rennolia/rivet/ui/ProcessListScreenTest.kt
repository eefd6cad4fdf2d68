/*
 * Starts a real preview server outside the UI, then checks that the Processes screen lists it and
 * that Stop shuts it down. A temporary folder holding index.html is exposed through
 * LocalDocumentsProvider and selected as the workspace. It is then handed to a RuntimeController
 * built on ManagedProcesses.shared rather than a private instance. The test fetches the page over
 * HTTP and opens Processes, where it asserts the title, URL and status. It then clicks Stop, waits
 * for the empty-list message and expects the next connection to be refused.
 */
package com.rennolia.rivet.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rennolia.rivet.MainActivity
import com.rennolia.rivet.runtime.ManagedProcesses
import com.rennolia.rivet.runtime.RuntimeController
import com.rennolia.rivet.stubs.LocalDocumentsProvider
import com.rennolia.rivet.workspace.WorkspaceSelection
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.rennolia.rivet.waitFor

/** The Processes destination lists a running preview with its URL, and Stop ends it. */
@RunWith(RobolectricTestRunner::class)
class ProcessListScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun previewIsListedAndStopEndsIt() {
        val folder = Files.createTempDirectory("preview").toFile()
        File(folder, "index.html").writeText("<p>hello</p>\n")
        val tree = LocalDocumentsProvider.install(folder)
        // runBlocking supplies a coroutine scope for selecting the tree and starting the preview;
        // launch keeps the result whose url the later steps reuse.
        val launch = runBlocking {
            val selection = WorkspaceSelection(compose.activity)
            selection.select(tree)
            val runtime = RuntimeController(compose.activity, selection, ManagedProcesses.shared, Files.createTempDirectory("runtime").toFile())
            // requireNotNull fails the test here if the selection did not yield a workspace or
            // identity.
            runtime.startPreview(requireNotNull(selection.workspace()), requireNotNull(selection.currentIdentity()), "demo", "", "index.html")
        }
        val page = URL(launch.url).openConnection() as HttpURLConnection
        // Reading the body proves the server serves the folder's file, newline included, before
        // any UI check.
        assertEquals("<p>hello</p>\n", page.inputStream.bufferedReader().readText())

        compose.onAllNodes(hasText("Processes") and hasClickAction()).onFirst().performClick()
        // The title joins the kind and the name given to startPreview with a middle dot.
        compose.onNodeWithText("Preview · demo").assertExists()
        compose.onNodeWithText(launch.url).assertExists()
        compose.onNodeWithText("running").assertExists()

        compose.onNodeWithText("Stop").performClick()
        compose.waitFor("the condition", 10_000) {
            compose.onAllNodes(hasText("No commands or previews are running.")).fetchSemanticsNodes().isNotEmpty()
        }
        // runCatching captures the failure of the request. Its text goes into the assertion
        // message, so a null or an unexpected exception type is visible in the report.
        val refused = runCatching { (URL(launch.url).openConnection() as HttpURLConnection).responseCode }.exceptionOrNull()
        assertTrue("$refused", refused is ConnectException)
    }
}
