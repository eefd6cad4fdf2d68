package com.rennolia.rivet.ui.provider

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.rennolia.rivet.MainActivity
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.stubs.LlmStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.rennolia.rivet.waitFor

/** From the app's start: add an OpenAI-compatible provider on the stand-in, test it, pick a model, save. */
@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val llm = LlmStandIn.start()

    @After
    fun tearDown() = llm.stop()

    /** Waits until the screen's list can scroll [matcher] into view. */
    private fun await(matcher: SemanticsMatcher) = compose.waitFor("the condition", 20_000) {
        runCatching { scrollTo(matcher) }.isSuccess
    }

    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(matcher)

    @Test
    fun addedProviderBecomesActive() {
        // The providers DataStore outlives earlier tests in this JVM: start from none.
        val store = ProviderStore(compose.activity)
        runBlocking { store.configs.first().forEach { store.delete(it.id) } }
        compose.onAllNodes(hasText("Settings")).onFirst().performClick()
        compose.onNodeWithText("Providers").performClick()
        scrollTo(hasText("OpenAI-compatible"))
        compose.onNodeWithText("OpenAI-compatible").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Local stand-in")
        compose.onNode(hasSetTextAction() and hasText("Base URL")).performTextReplacement(llm.openAiBaseUrl)
        scrollTo(hasText("Test connection"))
        compose.onNodeWithText("Test connection").performClick()
        await(hasText("Reachable and authenticated. 3 models listed."))
        scrollTo(hasText("Fetch models"))
        compose.onNodeWithText("Fetch models").performClick()
        await(hasText("stand-in-model-large"))
        compose.onNodeWithText("stand-in-model-large").performClick()
        scrollTo(hasText("Save"))
        compose.onNodeWithText("Save").performClick()
        await(hasText("Active provider"))
        compose.onNodeWithText("Local stand-in").assertExists()
        compose.onNodeWithText("OpenAI-compatible · stand-in-model-large").assertExists()
        assertEquals("Local stand-in", runBlocking { store.activeConfig.first()?.name })
    }
}
