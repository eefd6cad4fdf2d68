/*
 * Feeds raw JSON event strings straight into each stream parser through accept, then calls
 * response, with no network involved. The fails helper does this for event sequences that must end
 * in a ProviderError.
 */
package com.rennolia.rivet.provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stream folding from raw events: error events, a length cut, Anthropic's signed thinking. */
class StreamEventsTest {
    /**
     * accept and response come in as function references, so one helper serves all four stream
     * classes.
     */
    private fun fails(accept: (String) -> Unit, response: () -> Any, vararg events: String): ProviderError {
        events.forEach(accept)
        return assertThrows(ProviderError::class.java) { response() }
    }

    @Test
    fun errorEventsEndTheReply() {
        // The constructor lambdas do nothing because only the outcome of response is checked.
        val chat = ChatCompletionsStream { }
        val anthropic = AnthropicStream { }
        val responses = ResponsesAgentStream { }
        val gemini = GeminiStream { }
        val errors = listOf(
            fails(chat::accept, chat::response, """{"choices":[{"delta":{"content":"Hi"}}]}""", """{"error":{"message":"Boom 1","code":502}}"""),
            fails(anthropic::accept, anthropic::response, """{"type":"error","error":{"type":"overloaded_error","message":"Boom 2"}}"""),
            fails(responses::accept, responses::response, """{"type":"error","error":{"code":"server_error","message":"Boom 3"}}"""),
            fails(gemini::accept, gemini::response, """{"error":{"code":500,"message":"Boom 4","status":"INTERNAL"}}"""),
        )
        // The list order matches the numbered messages. For chat completions, the content delta
        // sent before the error does not keep it from failing.
        errors.forEachIndexed { i, error -> assertTrue(error.text(), error is ProviderError.Provider && error.text().contains("Boom ${i + 1}")) }
    }

    @Test
    fun lengthCutKeepsText() {
        val stream = ChatCompletionsStream { }
        // A length finish reason becomes an IncompleteGeneration flagged as a length cut, which
        // keeps the text streamed so far.
        val error = fails(stream::accept, stream::response, """{"choices":[{"delta":{"content":"Partial"}}]}""",
            """{"choices":[{"delta":{},"finish_reason":"length"}]}""") as ProviderError.IncompleteGeneration
        assertTrue(error.isLengthCut)
        assertEquals("Partial", error.text)
    }

    @Test
    fun anthropicThinkingIsKeptWithItsSignature() {
        val stream = AnthropicStream { }
        listOf(
            """{"type":"message_start","message":{"usage":{"input_tokens":5,"cache_read_input_tokens":3,"output_tokens":1}}}""",
            """{"type":"content_block_start","index":0,"content_block":{"type":"thinking","thinking":""}}""",
            """{"type":"content_block_delta","index":0,"delta":{"type":"thinking_delta","thinking":"Let me see"}}""",
            """{"type":"content_block_delta","index":0,"delta":{"type":"signature_delta","signature":"sig"}}""",
            """{"type":"message_delta","delta":{"stop_reason":"end_turn"},"usage":{"output_tokens":9}}""",
        ).forEach(stream::accept)
        val response = stream.response()
        // The signature delta attaches to the thinking block that has the same index.
        assertEquals("sig", response.thinking.single().signature)
        // Worked usage: 5 input tokens plus 3 cache-read tokens from message_start give 8. The
        // output count of 9 from message_delta replaces the earlier 1 rather than adding to it.
        assertEquals(8L, response.usage?.inputTokens)
        assertEquals(9L, response.usage?.outputTokens)
    }
}
