package com.rennolia.rivet.ui.chat

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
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

/** From the app's start: choose a folder, the stand-in LLM asks for a write, Allow, the file is there. */
@RunWith(RobolectricTestRunner::class)
class ProjectWriteTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Started as the instance is built; tearDown stops it after each test.
     */
    private val llm = LlmStandIn.start()
    private val folder: File = Files.createTempDirectory("chosen").toFile()

    @Before
    fun setUp() {
        File(folder, "AGENTS.md").writeText("Project rule: keep files short.")
        LocalDocumentsProvider.install(folder)
        // Runs after the rule has launched the activity, so compose.activity is available for
        // saving the provider.
        llm.saveAsActiveProvider(compose.activity)
    }

    @After
    fun tearDown() = llm.stop()

    /**
     * Uses a 20 000 ms limit, twice the 10 000 ms the other tests use.
     */
    private fun await(matcher: SemanticsMatcher) = compose.waitFor(matcher, 20_000)

    @Test
    fun writeLandsInTheChosenFolderAfterAllow() {
        compose.onAllNodes(hasText("Choose project")).onFirst().performClick()
        // The picker answer must report true before the folder name is expected on screen.
        assertTrue(TreePickerStandIn.answer(compose.activity))
        await(hasText(folder.name))

        // AGENTS.md goes to the model beside the first prompt, which already yields the write.
        compose.onNode(hasSetTextAction()).performTextReplacement("""call write_file {"path":"notes/hello.txt","content":"hi\n"}""")
        compose.onNodeWithContentDescription("Send").performClick()
        await(hasText("Allow"))
        assertTrue(llm.requestBodies.any { it.contains("Project rule: keep files short.") })
        // The write waits for approval, so the file must not exist yet.
        assertFalse(File(folder, "notes/hello.txt").exists())
        compose.onNodeWithText("Allow").performClick()
        // Waiting for the Send button to return ensures the run has ended before the file is read.
        await(hasContentDescription("Send"))
        assertEquals("hi\n", File(folder, "notes/hello.txt").readText())
    }
}
