/*
 * Drives MainActivity with ActivityScenario and an empty Compose rule, so the test itself controls
 * launch, recreation, closing and relaunch. setUp starts LlmStandIn and saves it as the active
 * provider before the first launch; tearDown closes the scenario and stops the server. converse
 * types a prompt, sends it, and polls the ChatViewModel's uiState until a reply and a generated
 * title exist. The tests build two sessions and check History listing, resuming, usage details,
 * pinning, renaming, persistence across recreation and relaunch, and deletion behind a
 * confirmation.
 */
package com.rennolia.rivet.ui.history

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.rennolia.rivet.MainActivity
import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.stubs.LlmStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.rennolia.rivet.saveAsActiveProvider
import com.rennolia.rivet.waitFor

/**
 * From the app's start: two conversations with the stand-in LLM show in History under their
 * generated titles, and opening the first brings its messages back.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var llm: LlmStandIn
    /**
     * A var because the second test replaces it with a relaunched scenario; viewModel() compares
     * its cache against this reference.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        llm = LlmStandIn.start()
        llm.saveAsActiveProvider(RuntimeEnvironment.getApplication())
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        scenario.close()
        llm.stop()
    }

    /**
     * Cache of the looked-up view model, valid only while cachedFor is the current scenario
     * object.
     */
    private var cachedViewModel: ChatViewModel? = null
    private var cachedFor: ActivityScenario<MainActivity>? = null

    /** The activity's view model, looked up once per scenario (not from inside waitUntil). */
    private fun viewModel(): ChatViewModel {
        // Reference comparison: a relaunch creates a new scenario object and forces a new lookup,
        // while scenario.recreate() keeps the same object and the cache. A ViewModel survives
        // recreation, so the cached one stays correct.
        if (cachedFor !== scenario) {
            // onActivity runs the block on the main thread with the live activity; the provider
            // returns the activity's existing ChatViewModel or creates one.
            scenario.onActivity { cachedViewModel = ViewModelProvider(it)[ChatViewModel::class.java] }
            cachedFor = scenario
        }
        // Fails if onActivity never set the cache.
        return requireNotNull(cachedViewModel)
    }

    private fun waitFor(what: String, condition: () -> Boolean) = compose.waitFor(what, condition = condition)

    /** Sends [prompt] and waits for the reply and the session's generated title. */
    private fun converse(prompt: String): String {
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(prompt)
        compose.onAllNodes(hasContentDescription("Send") and hasClickAction()).onFirst().performClick()
        val viewModel = viewModel()
        waitFor("the reply to $prompt") {
            val state = viewModel.uiState.value
            // Done when the run has stopped, the list holds at least the prompt and one reply, and
            // a session id has been assigned.
            !state.isRunning && state.messages.size >= 2 && state.currentSessionId != null
        }
        waitFor("the title of $prompt") {
            val state = viewModel.uiState.value
            val header = state.sessions.find { it.id == state.currentSessionId }
            // "New session" is the placeholder title, so a different title means the generated one
            // has arrived.
            header != null && header.title != "New session"
        }
        val state = viewModel.uiState.value
        // first throws if the current session is missing from the list, failing the test.
        return state.sessions.first { it.id == state.currentSessionId }.title
    }

    @Test
    fun twoConversationsShowInHistoryAndTheFirstResumes() {
        val firstTitle = converse("alpha question about parsers")
        // Kept so the resume step can check that clicking the first title reopens this exact
        // session.
        val firstId = viewModel().uiState.value.currentSessionId
        compose.onAllNodes(hasContentDescription("New conversation") and hasClickAction()).onFirst().performClick()
        val viewModel = viewModel()
        waitFor("a new chat") { viewModel.uiState.value.messages.isEmpty() }
        val secondTitle = converse("beta question about lexers")
        // History rows are found by title text, so the two titles must differ.
        assertTrue(firstTitle != secondTitle)

        compose.onAllNodes(hasText("History") and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        compose.onAllNodes(hasText(firstTitle)).onFirst().assertExists()
        compose.onAllNodes(hasText(secondTitle)).onFirst().assertExists()

        compose.onAllNodes(hasText(firstTitle) and hasClickAction()).onFirst().performClick()
        waitFor("the first conversation") { viewModel.uiState.value.currentSessionId == firstId }
        compose.waitForIdle()
        // Matched as a substring because the message node may hold more text than the prompt.
        compose.onAllNodes(hasText("alpha question about parsers", substring = true)).onFirst().assertExists()
        assertEquals(firstTitle, viewModel().uiState.value.currentSessionTitle)

        // The usage details show the token counts of the current conversation.
        compose.onAllNodes(hasText("Settings") and hasClickAction()).onFirst().performClick()
        compose.onAllNodes(hasText("Providers") and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        // Details sits below the visible part of the Providers screen, so it is scrolled into view
        // first.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Details"))
        compose.onAllNodes(hasText("Details") and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        compose.onAllNodes(hasText("Input tokens", substring = true)).onFirst().assertExists()
    }

    /**
     * Titles in the view model's order; with nothing pinned the newer session comes first, as the
     * first assertion below shows.
     */
    private fun titlesInHistory(): List<String> = viewModel().uiState.value.sessions.map { it.title }

    /**
     * Limited to nodes inside a dialog, so a label like Delete or Rename matches the dialog's
     * button and no other node with that text.
     */
    private fun dialogButton(label: String) =
        compose.onAllNodes(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).onFirst()

    @Test
    fun pinRenameDeleteAndRecreation() {
        val firstTitle = converse("alpha question about parsers")
        compose.onAllNodes(hasContentDescription("New conversation") and hasClickAction()).onFirst().performClick()
        val viewModel = viewModel()
        waitFor("a new chat") { viewModel.uiState.value.messages.isEmpty() }
        val secondTitle = converse("beta question about lexers")
        compose.onAllNodes(hasText("History") and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        assertEquals(listOf(secondTitle, firstTitle), titlesInHistory())

        // Pin moves the older one to the top; unpin puts it back.
        val firstId = viewModel().uiState.value.sessions.last().id
        // Index 1 is the second row's Pin button, which belongs to the older session.
        compose.onAllNodes(hasContentDescription("Pin") and hasClickAction())[1].performClick()
        waitFor("the pin") { viewModel().uiState.value.sessions.first().id == firstId }
        assertEquals(listOf(firstTitle, secondTitle), titlesInHistory())
        // Only one session is pinned, so the first Unpin button is its own.
        compose.onAllNodes(hasContentDescription("Unpin") and hasClickAction()).onFirst().performClick()
        waitFor("the unpin") { viewModel().uiState.value.sessions.last().id == firstId }

        // Rename: disabled for a blank title, then the new title shows.
        compose.onAllNodes(hasContentDescription("Rename") and hasClickAction()).onFirst().performClick()
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onFirst().performTextClearance()
        // Clearing the field must disable the dialog's Rename button.
        dialogButton("Rename").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onFirst().performTextInput("Lexer notes")
        dialogButton("Rename").assertIsEnabled().performClick()
        waitFor("the rename") { "Lexer notes" in titlesInHistory() }
        compose.waitForIdle()
        compose.onAllNodes(hasText("Lexer notes")).onFirst().assertExists()

        // All of it is still there after the activity is recreated, and with a new activity
        // (a new view model reading the store).
        scenario.recreate()
        compose.waitForIdle()
        // The lookup is done here, outside the polling block, as the viewModel KDoc requires; the
        // same scenario object keeps the cached model.
        viewModel()
        waitFor("the kept sessions") { titlesInHistory() == listOf("Lexer notes", firstTitle) }
        scenario.close()
        // Closing and launching gives a new scenario object, so the next viewModel() call looks
        // the model up again and it has to load sessions from storage.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        compose.onAllNodes(hasText("History") and hasClickAction()).onFirst().performClick()
        viewModel()
        waitFor("the kept sessions") { titlesInHistory() == listOf("Lexer notes", firstTitle) }
        compose.waitForIdle()
        compose.onAllNodes(hasText("Lexer notes")).onFirst().assertExists()

        // Delete asks first, then removes it.
        compose.onAllNodes(hasContentDescription("Delete") and hasClickAction()).onFirst().performClick()
        // Cancel must leave both sessions in place.
        dialogButton("Cancel").performClick()
        compose.waitForIdle()
        assertEquals(2, titlesInHistory().size)
        compose.onAllNodes(hasContentDescription("Delete") and hasClickAction()).onFirst().performClick()
        // The first row is "Lexer notes", so confirming removes it and leaves only the first
        // title.
        dialogButton("Delete").performClick()
        waitFor("the delete") { titlesInHistory() == listOf(firstTitle) }
        compose.waitForIdle()
        // Checks the screen itself, not just the view model, has no node left with the deleted
        // title.
        assertEquals(0, compose.onAllNodes(hasText("Lexer notes")).fetchSemanticsNodes().size)
    }
}
