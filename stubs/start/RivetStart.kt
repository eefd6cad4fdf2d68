/*
 * The README's start command: starts the app's MainActivity under Robolectric with the stand-ins
 * running (the LLM server, the Keystore, the documents provider over a temporary folder) and
 * prints the text that the Chat screen shows. With -Drivet.prompt=<text> it first adds an
 * OpenAI-compatible provider pointed at the LLM stand-in through the Providers screen, then sends
 * the prompt from the Chat screen and prints the screen again once the reply is in.
 */
package com.rennolia.rivet.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTextReplacement
import com.rennolia.rivet.MainActivity
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.rennolia.rivet.waitFor

@RunWith(RobolectricTestRunner::class)
class RivetStart {
    private val llm = LlmStandIn.start()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            LocalDocumentsProvider.install(Files.createTempDirectory("rivet-project").toFile())
        }
        override fun after() = llm.stop()
    }).around(compose)

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }

    private fun printScreen(heading: String) {
        compose.waitForIdle()
        println("---- $heading")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }

    private fun click(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()

    private fun type(label: String, text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction() and hasText(label))
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    @Test
    fun start() {
        printScreen("Chat screen")
        val prompt = System.getProperty("rivet.prompt")?.takeIf { it.isNotBlank() } ?: return
        click("Settings")
        click("Providers")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("OpenAI-compatible"))
        click("OpenAI-compatible")
        type("Base URL", llm.openAiBaseUrl)
        type("Model", "stand-in-model")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Save"))
        click("Save")
        compose.waitFor(hasText("Active provider"))
        click("Chat")
        compose.onNode(hasSetTextAction()).performTextReplacement(prompt)
        compose.onNode(hasContentDescription("Send")).performClick()
        // The turn has ended once Send shows again.
        compose.waitFor("the reply", 30_000) {
            compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText(prompt, substring = true)).fetchSemanticsNodes().size > 1
        }
        printScreen("Chat screen after the reply")
    }
}
