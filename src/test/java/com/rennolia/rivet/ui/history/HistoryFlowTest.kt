package com.rennolia.rivet.ui.history

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.rennolia.rivet.MainActivity
import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.stubs.LlmStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * From the app's start: two conversations with the stand-in LLM show in History under their
 * generated titles, and opening the first brings its messages back.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var llm: LlmStandIn
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        llm = LlmStandIn.start()
        val store = ProviderStore(RuntimeEnvironment.getApplication())
        runBlocking {
            store.save(
                ProviderConfig(
                    id = "stand-in",
                    name = "Stand-in",
                    type = ProviderType.OpenAiCompatible,
                    baseUrl = llm.openAiBaseUrl,
                    model = "stand-in",
                ),
            )
            store.setActive("stand-in")
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        scenario.close()
        llm.stop()
    }

    private fun viewModel(): ChatViewModel {
        lateinit var found: ChatViewModel
        scenario.onActivity { found = ViewModelProvider(it)[ChatViewModel::class.java] }
        return found
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeoutMillis = 20_000) { condition() }
        } catch (e: Throwable) {
            throw AssertionError("timed out waiting for $what", e)
        }
    }

    /** Sends [prompt] and waits for the reply and the session's generated title. */
    private fun converse(prompt: String): String {
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(prompt)
        compose.onAllNodes(hasContentDescription("Send") and hasClickAction()).onFirst().performClick()
        val viewModel = viewModel()
        waitFor("the reply to $prompt") {
            val state = viewModel.uiState.value
            !state.isRunning && state.messages.size >= 2 && state.currentSessionId != null
        }
        waitFor("the title of $prompt") {
            val state = viewModel.uiState.value
            val header = state.sessions.find { it.id == state.currentSessionId }
            header != null && header.title != "New session"
        }
        val state = viewModel.uiState.value
        return state.sessions.first { it.id == state.currentSessionId }.title
    }

    @Test
    fun twoConversationsShowInHistoryAndTheFirstResumes() {
        val firstTitle = converse("alpha question about parsers")
        val firstId = viewModel().uiState.value.currentSessionId
        compose.onAllNodes(hasContentDescription("New conversation") and hasClickAction()).onFirst().performClick()
        waitFor("a new chat") { viewModel().uiState.value.messages.isEmpty() }
        val secondTitle = converse("beta question about lexers")
        assertTrue(firstTitle != secondTitle)

        compose.onAllNodes(hasText("History") and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        compose.onAllNodes(hasText(firstTitle)).onFirst().assertExists()
        compose.onAllNodes(hasText(secondTitle)).onFirst().assertExists()

        compose.onAllNodes(hasText(firstTitle) and hasClickAction()).onFirst().performClick()
        waitFor("the first conversation") { viewModel().uiState.value.currentSessionId == firstId }
        compose.waitForIdle()
        compose.onAllNodes(hasText("alpha question about parsers", substring = true)).onFirst().assertExists()
        assertEquals(firstTitle, viewModel().uiState.value.currentSessionTitle)
    }
}
