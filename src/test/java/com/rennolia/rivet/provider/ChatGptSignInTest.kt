/*
 * Drives runSignIn end to end under Robolectric with a fake browser. The open-URL callback keeps
 * the authorize URL, reads the loopback port from its redirect_uri, and then sends a raw HTTP
 * request line to that port from a new thread. Each test chooses what the fake browser sends. An
 * error reply, a missing code or a foreign state each end as InvalidCallback, and a cancelled
 * session ends as UserCancelled. The remaining tests call the loopback, the token parser, the
 * scope check and the bundle expiry directly with fixed inputs.
 */
package com.rennolia.rivet.provider

import com.rennolia.rivet.storage.HostIdStore
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatGptSignInTest {
    /**
     * Splits the raw query on '&' and each part on its first '=' only, then URL-decodes both
     * sides, so a value may itself contain '='. A part without '=' makes the destructuring throw.
     * A repeated key keeps its last value because associate overwrites.
     */
    private fun query(url: String): Map<String, String> =
        URI(url).rawQuery.split('&').associate { part ->
            val (k, v) = part.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /** Sends [requestLine] to the loopback on [port], reads the whole answer as a browser does, and returns its status line. */
    private fun send(port: Int, requestLine: String): String =
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            socket.getOutputStream().write("$requestLine\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            socket.getOutputStream().flush()
            // readLines waits until the loopback closes the connection, so send returns only after
            // the whole reply; first() throws if nothing came back.
            BufferedReader(InputStreamReader(socket.getInputStream())).readLines().first()
        }

    /** Runs a sign-in whose browser answers the authorize URL with [answer] (given the URL's query). */
    private fun signIn(answer: (port: Int, query: Map<String, String>) -> Unit): Pair<ChatGptSignInResult, String> {
        val hostStore = HostIdStore(RuntimeEnvironment.getApplication())
        var opened = ""
        val result = runBlocking {
            runSignIn(
                hostStore.getOrCreateHostId(),
                { url ->
                    opened = url
                    val q = query(url)
                    val port = URI(q.getValue("redirect_uri")).port
                    // The reply goes from a new thread so the callback returns at once, instead of
                    // blocking inside runSignIn while send waits for the answer.
                    Thread { answer(port, q) }.start()
                },
                CHATGPT_DYNAMIC_CLIENT_ID,
                ChatGptSignInSession(),
                hostStore,
            )
        }
        return result to opened
    }

    @Test
    fun authorizeUrlCarriesPortStateAndChallenge() {
        // The fake browser answers with an error but the right state, so the run ends as
        // InvalidCallback and the test can then inspect the URL it tried to open.
        val (result, url) = signIn { port, q ->
            send(port, "GET /auth/callback?error=access_denied&state=${q["state"]} HTTP/1.1")
        }
        assertEquals(ChatGptSignInResult.InvalidCallback, result)
        assertTrue(url.startsWith(CHATGPT_AUTHORIZE_URL + "?"))
        val q = query(url)
        assertTrue(q.getValue("redirect_uri").matches(Regex("http://127\\.0\\.0\\.1:\\d+/auth/callback")))
        assertEquals(43, q.getValue("code_challenge").length)
        assertTrue(q.getValue("state").isNotEmpty())
        assertEquals(CHATGPT_DYNAMIC_CLIENT_ID, q["client_id"])
        assertEquals("code", q["response_type"])
    }

    @Test
    fun missingCodeAndWrongStateAreInvalidCallbacks() {
        // One reply echoes the real state but has no code; the other has a code but a state that
        // cannot match the generated one.
        val (missing, _) = signIn { port, q -> send(port, "GET /auth/callback?state=${q["state"]} HTTP/1.1") }
        assertEquals(ChatGptSignInResult.InvalidCallback, missing)
        val (wrong, _) = signIn { port, _ -> send(port, "GET /auth/callback?code=abc&state=other HTTP/1.1") }
        assertEquals(ChatGptSignInResult.InvalidCallback, wrong)
    }

    @Test
    fun cancellingEndsAsUserCancelled() {
        val hostStore = HostIdStore(RuntimeEnvironment.getApplication())
        val session = ChatGptSignInSession()
        val result = runBlocking {
            // The session is cancelled 100 ms after the open-URL callback runs, while runSignIn is
            // still waiting for a callback. A literal host id is enough because no request ever
            // reaches the loopback.
            runSignIn("urn:uuid:test", { Thread { Thread.sleep(100); session.cancel() }.start() }, CHATGPT_DYNAMIC_CLIENT_ID, session, hostStore)
        }
        assertEquals(ChatGptSignInResult.UserCancelled, result)
        // A session cancelled before runSignIn starts must also end as UserCancelled.
        val early = ChatGptSignInSession().also { it.cancel() }
        assertEquals(
            ChatGptSignInResult.UserCancelled,
            runBlocking { runSignIn("urn:uuid:test", {}, CHATGPT_DYNAMIC_CLIENT_ID, early, hostStore) },
        )
    }

    @Test
    fun loopbackRefusesWrongMethodAndPath() {
        val loopback = ChatGptLoopback()
        loopback.start()
        try {
            assertTrue(send(loopback.actualPort, "POST /auth/callback HTTP/1.1").contains(" 405 "))
            assertTrue(send(loopback.actualPort, "GET /elsewhere HTTP/1.1").contains(" 404 "))
        } finally {
            loopback.stop()
        }
    }

    @Test
    fun tokenResponses() {
        assertEquals(TokenResult.Failed("invalid_response"), parseTokenResponse("not json"))
        assertEquals(TokenResult.Failed("invalid_grant"), parseTokenResponse("""{"error":"invalid_grant"}"""))
        // Access and id tokens without a refresh token are still refused as invalid_response.
        assertEquals(
            TokenResult.Failed("invalid_response"),
            parseTokenResponse("""{"access_token":"a","id_token":"i"}"""),
        )
        // When expires_in and scope are absent, the result falls back to 3600 seconds and an empty
        // scope.
        assertEquals(
            TokenResult.Ok("a", "r", "i", 3600L, ""),
            parseTokenResponse("""{"access_token":"a","refresh_token":"r","id_token":"i"}"""),
        )
        assertEquals(
            TokenResult.Ok("a", "r", "i", 60L, CHATGPT_REQUIRED_SCOPE),
            parseTokenResponse(
                """{"access_token":"a","refresh_token":"r","id_token":"i","expires_in":60,"scope":"$CHATGPT_REQUIRED_SCOPE"}""",
            ),
        )
    }

    @Test
    fun planScope() {
        assertTrue(hasPlanScope(CHATGPT_REQUIRED_SCOPE))
        assertFalse(hasPlanScope(""))
        assertFalse(hasPlanScope("openid"))
    }

    @Test
    fun bundleExpiresSixtySecondsEarly() {
        // Worked numbers: the sixth argument, 1,000,000 ms, is the start, so a 3600 s lifetime
        // ends at 4,600,000 ms. It counts as expired 60 s sooner, from 4,540,000 ms, and at
        // 4,539,000 ms it is still valid. A 30 s lifetime is shorter than that margin, so it is
        // expired at the start itself.
        val bundle = ChatGptBundle("c", "a", "r", "i", 3600, 1_000_000L, emptyList(), "sub", null)
        assertFalse(bundle.accessTokenExpired(1_000_000L + 3_539_000L))
        assertTrue(bundle.accessTokenExpired(1_000_000L + 3_540_000L))
        assertTrue(bundle.copy(expiresInSec = 30).accessTokenExpired(1_000_000L))
    }
}
