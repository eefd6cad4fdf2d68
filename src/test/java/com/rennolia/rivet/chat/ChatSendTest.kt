/*
 * Sends prompts through ChatViewModel while a provider of each ProviderType is saved as active and
 * aimed at LlmStandIn, then watches uiState. The view model is built from real stores and a
 * WorkspaceSelection. The tests advance Robolectric's main looper by hand and poll until the state
 * settles or a deadline passes. Besides the streamed reply, they cover the generated session
 * title, stopping a turn and the error shown when no provider exists.
 */
package com.rennolia.rivet.chat

import android.content.Context
import android.os.Looper
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.runtime.RuntimeController
import com.rennolia.rivet.storage.CodingSessions
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.storage.SecretStore
import com.rennolia.rivet.provider.ChatGptBundle
import com.rennolia.rivet.stubs.LlmStandIn
import com.rennolia.rivet.stubs.StandInKeyStore
import com.rennolia.rivet.ui.provider.ProvidersViewModel
import com.rennolia.rivet.workspace.WorkspaceSelection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A prompt sent from the chat reaches the active provider (the stand-in) and its reply streams back. */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    private lateinit var llm: LlmStandIn
    private lateinit var context: Context

    @Before
    fun setUp() {
        // The key store is installed before any test creates a SecretStore.
        StandInKeyStore.install()
        llm = LlmStandIn.start()
        context = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        llm.stop()
    }

    /**
     * The config id is "p-" plus the type name, for example "p-Gemini"; the same id is made active
     * and keys the credentials.
     */
    private fun viewModel(type: ProviderType, baseUrl: String, model: String): ChatViewModel {
        val store = ProviderStore(context)
        val secrets = SecretStore(context)
        runBlocking {
            store.save(ProviderConfig(id = "p-${type.name}", name = "Stand-in", type = type, baseUrl = baseUrl, model = model))
            store.setActive("p-${type.name}")
        }
        // Credentials follow the type: OpenAiCompatible needs none, ChatGptPlan needs an OAuth
        // bundle stored as JSON, and every other type needs an API key. Each save must report
        // success.
        when (type) {
            ProviderType.OpenAiCompatible -> Unit
            // The bundle's expiry is 3_600 seconds counted from now, so the token stays valid for
            // the whole test.
            ProviderType.ChatGptPlan -> assertTrue(
                secrets.saveOAuthBundle(
                    "p-${type.name}",
                    kotlinx.serialization.json.Json.encodeToString(
                        ChatGptBundle.serializer(),
                        ChatGptBundle(
                            "client", "access-token", "refresh-token", "id-token", 3_600,
                            System.currentTimeMillis(), listOf("openid"), "sub", "user@example.com",
                        ),
                    ),
                ),
            )
            else -> assertTrue(secrets.saveApiKey("p-${type.name}", "test-key"))
        }
        val selection = WorkspaceSelection(context)
        return ChatViewModel(
            context,
            store,
            secrets,
            CodingSessions(context, null),
            RuntimeController(context, selection),
            selection,
            ProvidersViewModel(context, store, secrets),
        )
    }

    /**
     * Alternates idling the main looper with 20 ms sleeps until the state settles or 20 s pass.
     * The do-while idles at least once, and a timeout does not fail here, so the caller's asserts
     * report it. The final idle runs work posted after the last check.
     */
    private fun awaitIdle(viewModel: ChatViewModel) {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!viewModel.uiState.value.settled() && System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A turn counts as settled once it has stopped running and ends either in an error or in an
     * assistant message.
     */
    private fun ChatUiState.settled(): Boolean =
        !isRunning && (error != null || messages.lastOrNull()?.role == AgentRole.Assistant)

    private fun assertReply(viewModel: ChatViewModel) {
        viewModel.send("hello there")
        awaitIdle(viewModel)
        val state = viewModel.uiState.value
        // The error doubles as the failure message, so a failed send shows its text.
        assertNull(state.error, state.error)
        assertFalse(state.isRunning)
        assertEquals(AgentRole.User, state.messages.first().role)
        val reply = state.messages.last()
        assertEquals(AgentRole.Assistant, reply.role)
        // The reply must contain the prompt text, which ties the answer to this send through this
        // provider type.
        assertTrue(reply.text, reply.text.contains("hello there"))
        // A send also leaves a current session behind.
        assertTrue(state.currentSessionId != null)
    }

    @Test
    fun openAiCompatibleReplyStreams() = assertReply(viewModel(ProviderType.OpenAiCompatible, llm.openAiBaseUrl, "stand-in"))

    @Test
    fun openAiReplyStreams() = assertReply(viewModel(ProviderType.OpenAi, llm.openAiBaseUrl, "gpt-stand-in"))

    @Test
    fun openRouterReplyStreams() = assertReply(viewModel(ProviderType.OpenRouter, llm.openAiBaseUrl, "stand-in:free"))

    @Test
    fun chatGptPlanReplyStreams() = assertReply(viewModel(ProviderType.ChatGptPlan, llm.chatGptBaseUrl, "gpt-5"))

    @Test
    fun anthropicReplyStreams() = assertReply(viewModel(ProviderType.Anthropic, llm.anthropicBaseUrl, "claude-stand-in"))

    @Test
    fun geminiReplyStreams() = assertReply(viewModel(ProviderType.Gemini, llm.geminiBaseUrl, "gemini-stand-in"))

    @Test
    fun firstTurnGetsGeneratedTitle() {
        val viewModel = viewModel(ProviderType.OpenAiCompatible, llm.openAiBaseUrl, "stand-in")
        assertReply(viewModel)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s while the title is still null or still "New session".
        while (viewModel.uiState.value.currentSessionTitle.let { it == null || it == "New session" } &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val title = viewModel.uiState.value.currentSessionTitle
        assertTrue(title, title != null && title != "New session")
        // The only session in the list carries the same title.
        assertEquals(title, viewModel.uiState.value.sessions.single().title)
    }

    @Test
    fun stopEndsTheTurn() {
        val viewModel = viewModel(ProviderType.OpenAiCompatible, llm.openAiBaseUrl, "stand-in")
        viewModel.send("slow a long answer that takes a while to stream")
        val deadline = System.currentTimeMillis() + 10_000
        // Waits for the first streamed text so that cancel lands during the turn rather than
        // before it starts.
        while (viewModel.uiState.value.streamingText.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(viewModel.uiState.value.isRunning)
        viewModel.cancel()
        // This wait shares the deadline set above, so the two waits together get 10 s.
        while (viewModel.uiState.value.isRunning && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val state = viewModel.uiState.value
        assertFalse(state.isRunning)
        assertEquals("", state.streamingReasoning)
        assertEquals("Stopped. Any saved project changes remain.", state.info)
        assertFalse(state.canResume)
    }

    @Test
    fun noProviderShowsError() {
        val selection = WorkspaceSelection(context)
        val store = ProviderStore(context)
        val secrets = SecretStore(context)
        // DataStore keeps one instance per process, so earlier tests' providers are removed.
        runBlocking { store.configs.first().forEach { store.delete(it.id) } }
        val viewModel = ChatViewModel(
            context, store, secrets, CodingSessions(context, null), RuntimeController(context, selection), selection,
            ProvidersViewModel(context, store, secrets),
        )
        viewModel.send("hello")
        awaitIdle(viewModel)
        // With no provider saved, the error offers to open settings.
        assertEquals(ChatErrorAction.OpenSettings, viewModel.uiState.value.errorAction)
    }
}
