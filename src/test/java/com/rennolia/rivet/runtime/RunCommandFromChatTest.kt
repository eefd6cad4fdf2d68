package com.rennolia.rivet.runtime

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rennolia.rivet.MainActivity
import com.rennolia.rivet.stubs.LlmStandIn
import com.rennolia.rivet.stubs.LocalDocumentsProvider
import com.rennolia.rivet.stubs.TreePickerStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.rennolia.rivet.saveAsActiveProvider
import com.rennolia.rivet.waitFor

/** From the app's start: the stand-in LLM asks for run_command; its output shows and the file lands. */
@RunWith(RobolectricTestRunner::class)
class RunCommandFromChatTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val llm = LlmStandIn.start()
    private val folder: File = Files.createTempDirectory("chosen").toFile()

    @Before
    fun setUp() {
        // README.md exists before the folder is installed, giving Undo a known original to
        // restore.
        File(folder, "README.md").writeText("A project.\n")
        LocalDocumentsProvider.install(folder)
        llm.saveAsActiveProvider(compose.activity)
    }

    @After
    fun tearDown() = llm.stop()

    private fun await(matcher: SemanticsMatcher) = compose.waitFor(matcher, 30_000)

    @Test
    fun commandOutputShowsAndItsFileIsInTheFolder() {
        // The first node with that text is clicked, whichever others also show it.
        compose.onAllNodes(hasText("Choose project")).onFirst().performClick()
        assertTrue(TreePickerStandIn.answer(compose.activity))
        await(hasText(folder.name))

        compose.onNode(hasSetTextAction()).performTextReplacement("""call run_command {"command":"echo hi > hi.txt && cat hi.txt"}""")
        compose.onNodeWithContentDescription("Send").performClick()
        // The tool call waits on an Allow button, which the test presses.
        await(hasText("Allow"))
        compose.onNodeWithText("Allow").performClick()

        // The stand-in quotes the tool result, which carries the command's output and exit code.
        await(hasText("\"stdout\":\"hi\\n\"", substring = true))
        assertTrue(compose.onAllNodes(hasText("\"exit_code\":0", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
        // The command ran in the chosen folder, so its file is there on disk.
        assertEquals("hi\n", File(folder, "hi.txt").readText())
    }

    @Test
    fun undoAfterTheTurnPutsTheFolderBack() {
        compose.onAllNodes(hasText("Choose project")).onFirst().performClick()
        assertTrue(TreePickerStandIn.answer(compose.activity))
        await(hasText(folder.name))

        compose.onNode(hasSetTextAction()).performTextReplacement("""call run_command {"command":"echo changed > README.md && echo new > new.txt"}""")
        compose.onNodeWithContentDescription("Send").performClick()
        await(hasText("Allow"))
        compose.onNodeWithText("Allow").performClick()
        // Undo shows up after the turn ends. The folder is checked with both changes in place
        // before Undo is pressed.
        await(hasText("Undo"))
        assertEquals("changed\n", File(folder, "README.md").readText())
        assertTrue(File(folder, "new.txt").exists())

        // Undo must bring back the overwritten README and also remove the file the command
        // created.
        compose.onNodeWithText("Undo").performClick()
        await(hasText("Changes undone."))
        assertEquals("A project.\n", File(folder, "README.md").readText())
        assertFalse(File(folder, "new.txt").exists())
    }
}
