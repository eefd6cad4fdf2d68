package com.rennolia.rivet.provider

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.rennolia.rivet.MainActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.rennolia.rivet.waitFor

/**
 * From the app's start: "Continue with ChatGPT" sends a browser intent for the authorize URL with
 * the loopback port, state and PKCE challenge, and a callback with `error=access_denied` to that
 * port ends in the failure message.
 */
@RunWith(RobolectricTestRunner::class)
class ChatGptSignInFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun query(url: String): Map<String, String> =
        URI(url).rawQuery.split('&').associate { part ->
            val (k, v) = part.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun waitFor(what: String, condition: () -> Boolean) = compose.waitFor(what, 30_000, condition)

    @Test
    fun deniedCallbackShowsTheFailureMessage() {
        compose.onAllNodes(hasText("Continue with ChatGPT") and hasClickAction()).onFirst().performClick()
        var intent: Intent? = null
        waitFor("the browser intent") {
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
        assertEquals(43, q.getValue("code_challenge").length)

        val status = Socket(InetAddress.getLoopbackAddress(), redirect.port).use { socket ->
            socket.getOutputStream().write(
                "GET $CHATGPT_CALLBACK_PATH?error=access_denied&state=${q["state"]} HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n"
                    .toByteArray(),
            )
            socket.getOutputStream().flush()
            BufferedReader(InputStreamReader(socket.getInputStream())).readLines().first()
        }
        assertTrue(status, status.contains(" 200 "))
        waitFor("the failure message") {
            compose.onAllNodes(hasText("ChatGPT sign-in failed. Try again.")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
