/*
 * Runs MainActivity on a phone-sized screen and drives the ChatGptPlan sign-in and chat through
 * the UI. The first test reads the authorize URL from the started VIEW intent, then sends a raw
 * HTTP callback to the loopback port that the URL names. The second test saves plan bundles
 * through the activity's ProvidersViewModel and sends prompts to LlmStandIn. For each test, HTTPS
 * is routed to a local port with no listener and restored afterwards, so every call to the auth
 * server fails.
 */
package com.rennolia.rivet.provider

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.rennolia.rivet.MainActivity
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.storage.SecretStore
import com.rennolia.rivet.stubs.LlmStandIn
import com.rennolia.rivet.ui.provider.ProvidersViewModel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import com.rennolia.rivet.waitFor

/**
 * From the app's start: "Continue with ChatGPT" sends a browser intent for the authorize URL with
 * the loopback port, state and PKCE challenge, and a callback with a code to that port goes on to
 * the code exchange; a signed-in plan provider chats, meets its usage limit and signs out. The
 * auth server is not rebuilt: HTTPS goes to a closed local proxy, so its calls fail as offline.
 * The screen is phone-sized: on Robolectric's small default one, the empty chat's last button
 * lies below its bottom edge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatGptSignInFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun refuseTheAuthServer() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        // ServerSocket(0) takes a free port and closes it at once, leaving a port nothing listens
        // on, so proxied connections are refused.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    /**
     * Splits the raw query at each '&' and each part at its first '=', then decodes name and value
     * as UTF-8; a repeated name keeps its last value.
     */
    private fun query(url: String): Map<String, String> =
        URI(url).rawQuery.split('&').associate { part ->
            val (k, v) = part.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /**
     * Uses the looper-running waitFor with a 30 s limit.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = compose.waitFor(what, 30_000, condition)

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun codeCallbackReachesTheExchangeAndEndsInTheNetworkMessage() {
        compose.onAllNodes(hasText("Continue with ChatGPT") and hasClickAction()).onFirst().performClick()
        var intent: Intent? = null
        waitFor("the browser intent") {
            // nextStartedActivity hands out each intent only once, so the first intent found is
            // kept.
            intent = intent ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        val opened = requireNotNull(intent)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val url = opened.dataString.orEmpty()
        assertTrue(url, url.startsWith("$CHATGPT_AUTHORIZE_URL?"))
        val q = query(url)
        val redirect = URI(q.getValue("redirect_uri"))
        assertEquals("127.0.0.1", redirect.host)
        assertEquals(CHATGPT_CALLBACK_PATH, redirect.path)
        assertTrue(redirect.port > 0)
        assertTrue(q.getValue("state").isNotEmpty())
        // A SHA-256 digest in unpadded base64url is 43 characters long.
        assertEquals(43, q.getValue("code_challenge").length)

        // Sends the request a browser would make, carrying the state from the URL, and reads until
        // the server closes the socket; the first line read is the status line.
        val status = Socket(InetAddress.getLoopbackAddress(), redirect.port).use { socket ->
            socket.getOutputStream().write(
                "GET $CHATGPT_CALLBACK_PATH?code=the-code&state=${q["state"]} HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"
                    .toByteArray(),
            )
            socket.getOutputStream().flush()
            BufferedReader(InputStreamReader(socket.getInputStream())).readLines().first()
        }
        assertTrue(status, status.contains(" 200 "))
        // The code exchange goes over HTTPS, which the proxy refuses, so the screen ends on the
        // network message.
        waitFor("the network message") { shows("ChatGPT sign-in couldn't reach the network.") }
    }

    @Test
    fun signedInPlanChatsUntilItsUsageLimitAndSignsOut() {
        val llm = LlmStandIn.start()
        val store = ProviderStore(compose.activity)
        runBlocking {
            // Earlier providers are deleted so that this plan provider is the only one.
            store.configs.first().forEach { store.delete(it.id) }
            store.save(ProviderConfig(id = "plan", name = "ChatGPT", type = ProviderType.ChatGptPlan, baseUrl = llm.chatGptBaseUrl, model = "gpt-5"))
        }
        // Gets the ProvidersViewModel from the activity's ViewModelStore, so the saves reach state
        // that the activity holds.
        val providers = ViewModelProvider(compose.activity)[ProvidersViewModel::class.java]
        val bundle = ChatGptBundle(
            "client", "access-token", "refresh-token", "id-token", 3_600,
            System.currentTimeMillis(), listOf(CHATGPT_REQUIRED_SCOPE), "sub", "user@example.com",
        )
        // saved counts success callbacks, so each wait can tell that its own save has finished; an
        // error callback fails the test.
        var saved = 0
        providers.saveChatGptPlanProvider(bundle, { saved++ }) { throw AssertionError(it) }
        waitFor("the signed-in account") { saved == 1 && shows("Signed in as user@example.com") }

        compose.onNode(hasText("Sign out") and hasClickAction()).performClick()
        waitFor("the signed-out chat") { !shows("Signed in as") }
        // Signing out removes the stored bundle for "plan".
        assertNull(SecretStore(compose.activity).oauthBundle("plan"))

        providers.saveChatGptPlanProvider(bundle, { saved++ }) { throw AssertionError(it) }
        waitFor("the account again") { saved == 2 && shows("Signed in as user@example.com") }
        // This prompt is expected to end in the usage-limit message, and exactly one request
        // carrying it is expected to reach LlmStandIn.
        compose.onNode(hasSetTextAction()).performTextReplacement("limit")
        compose.onNode(hasContentDescription("Send")).performClick()
        waitFor("the usage-limit message") { shows("You've reached your ChatGPT plan's usage limit.") }
        assertTrue(llm.requestBodies.single().contains("limit"))
        // "Got it" closes the dialog titled "Usage limit reached".
        compose.onNode(hasText("Got it") and hasClickAction()).performClick()
        waitFor("the message to close") { !shows("Usage limit reached") }

        // An expired token is refreshed first; the auth server is out of reach, so sign-in is asked for.
        providers.saveChatGptPlanProvider(bundle.copy(expiresInSec = 0), { saved++ }) { throw AssertionError(it) }
        // With expiresInSec = 0, the bundle is already expired when it is saved.
        waitFor("the expired bundle") { saved == 3 }
        compose.onNode(hasSetTextAction()).performTextReplacement("hello")
        compose.onNode(hasContentDescription("Send")).performClick()
        waitFor("the request to sign in again") { shows("Sign in with ChatGPT again to keep using your plan.") }
        // The count is still one, so the failed refresh ended the turn before any request reached
        // LlmStandIn.
        assertEquals(1, llm.requestBodies.size)
        llm.stop()
    }
}
