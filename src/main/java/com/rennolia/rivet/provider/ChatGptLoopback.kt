/*
 * Runs a one-shot HTTP listener on a local port that waits for a browser redirect to
 * /auth/callback and turns its query string into a ChatGptCallback. The constructor binds the
 * socket, start launches a daemon thread running acceptLoop, and awaitCallback blocks on the latch
 * until handleCallback or cancel stores the first result. The AtomicReference is shared across
 * threads: only the first compareAndSet wins, and only the winner counts the latch down. stop
 * closes the socket so a blocked accept throws and the thread exits.
 */
package com.rennolia.rivet.provider

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatGptLoopback(port: Int = 0) {
    private val server = ServerSocket().apply {
        reuseAddress = false
        // An empty host name resolves to the loopback interface.
        bind(InetSocketAddress("", port))
    }
    private val result = AtomicReference<ChatGptCallback?>(null)
    private val latch = CountDownLatch(1)
    /**
     * Volatile because start and stop write it on the caller's thread while the accept thread
     * reads it.
     */
    @Volatile private var running = false
    private var acceptThread: Thread? = null

    /**
     * With the default port 0 the system picks a free port at bind time, and this reports which
     * one was chosen.
     */
    val actualPort: Int get() = server.localPort

    fun start() {
        running = true
        acceptThread = Thread(::acceptLoop, "ChatGptLoopback")
            .apply { isDaemon = true }
            .also { it.start() }
    }

    /** Suspends until the callback arrives, the wait times out, or the
     *  loopback is cancelled. The latch-and-atomic combination guarantees
     *  exactly one resolution. */
    suspend fun awaitCallback(timeoutMs: Long = 300_000): ChatGptCallback =
        withContext(Dispatchers.IO) {
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) result.get() ?: ChatGptCallback.Timeout
            else ChatGptCallback.Timeout
        }

    fun cancel() {
        // Records Cancelled only when no callback has arrived yet; if one already won, the waiter
        // still receives that one.
        result.compareAndSet(null, ChatGptCallback.Cancelled)
            .also { if (it) latch.countDown() }
        stop()
    }

    fun stop() {
        running = false
        try {
            server.close()
        } catch (_: Exception) {
        }
        acceptThread?.interrupt()
    }

    private fun acceptLoop() {
        // A request for another path leaves result null, so the loop keeps accepting connections
        // until one outcome is stored.
        while (running && result.get() == null) {
            val client = try {
                server.accept()
            } catch (_: Exception) {
                return
            }
            // Any exception from one connection, including a read timeout, is swallowed so the
            // listener goes on to the next connection.
            try {
                handleCallback(client)
            } catch (_: Exception) {
            } finally {
                try {
                    client.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun handleCallback(client: Socket) {
        // Bounds each blocking read to 10 seconds so a client that connects and sends nothing
        // cannot hold the only accept thread.
        client.soTimeout = CALLBACK_SOCKET_TIMEOUT_MS
        val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.US_ASCII))
        val requestLine = reader.readLine() ?: return
        val parts = requestLine.split(' ')
        if (parts.size != 3 || parts[0] != "GET") {
            respond(client.getOutputStream(), 405, "Method Not Allowed"); return
        }
        val target = parts[1]
        if (!target.startsWith("/auth/callback")) {
            respond(client.getOutputStream(), 404, "Not Found"); return
        }
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
        }
        // Without a '?' the query is empty, which gives Error("missing_code", null).
        val query = parseQuery(target.substringAfter('?', missingDelimiterValue = ""))
        val error = query["error"]
        // Example: /auth/callback?code=abc&state=xyz yields Code("abc", "xyz", clientId "", scope
        // ""); adding error=access_denied yields Error("access_denied", "xyz") regardless of the
        // other keys.
        val callback = when {
            error != null -> ChatGptCallback.Error(error, query["state"])
            query["code"].isNullOrEmpty() || query["state"].isNullOrEmpty() ->
                ChatGptCallback.Error("missing_code", query["state"])
            else -> ChatGptCallback.Code(
                code = query["code"]!!,
                state = query["state"]!!,
                clientId = query["client_id"] ?: "",
                scope = query["scope"] ?: "",
            )
        }
        val body = "<html><body><p>You can close this tab and return to Rivet.</p></body></html>".toByteArray()
        val out = client.getOutputStream()
        out.write("HTTP/1.1 200 OK\r\n".toByteArray(Charsets.US_ASCII))
        out.write("Content-Type: text/html; charset=utf-8\r\n".toByteArray(Charsets.US_ASCII))
        out.write("Cache-Control: no-store\r\n".toByteArray(Charsets.US_ASCII))
        out.write("Content-Length: ${body.size}\r\n".toByteArray(Charsets.US_ASCII))
        out.write("Connection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
        out.write(body)
        out.flush()
        // Stored only after the page is flushed; if writing throws, nothing is recorded and the
        // loop waits for another request.
        if (result.compareAndSet(null, callback)) latch.countDown()
    }

    private fun respond(out: OutputStream, code: Int, reason: String) {
        val body = "$reason\n".toByteArray()
        val header = "HTTP/1.1 $code $reason\r\n" +
            "Content-Type: text/plain; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Connection: close\r\n\r\n"
        out.write(header.toByteArray(Charsets.US_ASCII))
        out.write(body)
        out.flush()
    }

    /** Parses `key=value` pairs joined by `&`, URL-decoding both sides;
     *  parts without `=` are skipped. */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrEmpty()) return emptyMap()
        // Example: "a=1&b&c=x%20y" gives {a=1, c=x y}; a repeated key keeps its last value because
        // toMap overwrites.
        return rawQuery.split('&').mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq < 0) null
            else {
                val k = URLDecoder.decode(part.substring(0, eq), "UTF-8")
                val v = URLDecoder.decode(part.substring(eq + 1), "UTF-8")
                k to v
            }
        }.toMap()
    }

    companion object {
        private const val CALLBACK_SOCKET_TIMEOUT_MS = 10_000
    }
}
