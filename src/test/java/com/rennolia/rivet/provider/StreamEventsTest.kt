package com.rennolia.rivet.provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Stream folding from raw events: error events end the reply with the provider's message. */
class StreamEventsTest {

    private inline fun <reified T : ProviderError> failsWith(block: () -> Unit): T {
        try {
            block()
        } catch (error: ProviderError) {
            assertTrue("got $error", error is T)
            return error as T
        }
        fail("no error")
        throw AssertionError()
    }

    @Test
    fun chatCompletionsErrorEvent() {
        val stream = ChatCompletionsStream { }
        stream.accept("""{"choices":[{"index":0,"delta":{"content":"Hi"}}]}""")
        stream.accept("""{"error":{"message":"Upstream overloaded","code":502}}""")
        val error = failsWith<ProviderError.Provider> { stream.response() }
        assertTrue(error.text().contains("Upstream overloaded"))
    }

    @Test
    fun chatCompletionsLengthCutKeepsText() {
        val stream = ChatCompletionsStream { }
        stream.accept("""{"choices":[{"index":0,"delta":{"content":"Partial"}}]}""")
        stream.accept("""{"choices":[{"index":0,"delta":{},"finish_reason":"length"}]}""")
        val error = failsWith<ProviderError.IncompleteGeneration> { stream.response() }
        assertTrue(error.isLengthCut)
        assertEquals("Partial", error.text)
    }

    @Test
    fun chatCompletionsUsageAndReasoning() {
        val reasoning = StringBuilder()
        val stream = ChatCompletionsStream({ reasoning.append(it) }) { }
        stream.accept("""{"choices":[{"index":0,"delta":{"reasoning":"Hmm"}}]}""")
        stream.accept("""{"choices":[{"index":0,"delta":{"content":"Ok"},"finish_reason":"stop"}]}""")
        stream.accept("""{"choices":[],"usage":{"prompt_tokens":7,"completion_tokens":3,"total_tokens":10,"prompt_tokens_details":{"cached_tokens":2}}}""")
        val response = stream.response()
        assertEquals("Hmm", reasoning.toString())
        assertEquals(7L, response.usage?.inputTokens)
        assertEquals(2L, response.usage?.cacheReadTokens)
        assertEquals(10L, response.usage?.totalTokens)
    }

    @Test
    fun anthropicErrorEvent() {
        val stream = AnthropicStream { }
        stream.accept("""{"type":"message_start","message":{"usage":{"input_tokens":5,"output_tokens":1}}}""")
        stream.accept("""{"type":"error","error":{"type":"overloaded_error","message":"Overloaded"}}""")
        val error = failsWith<ProviderError.Provider> { stream.response() }
        assertTrue(error.text().contains("Overloaded"))
    }

    @Test
    fun anthropicThinkingIsKeptWithItsSignature() {
        val stream = AnthropicStream { }
        stream.accept("""{"type":"message_start","message":{"usage":{"input_tokens":5,"cache_read_input_tokens":3,"output_tokens":1}}}""")
        stream.accept("""{"type":"content_block_start","index":0,"content_block":{"type":"thinking","thinking":""}}""")
        stream.accept("""{"type":"content_block_delta","index":0,"delta":{"type":"thinking_delta","thinking":"Let me see"}}""")
        stream.accept("""{"type":"content_block_delta","index":0,"delta":{"type":"signature_delta","signature":"sig"}}""")
        stream.accept("""{"type":"content_block_start","index":1,"content_block":{"type":"tool_use","id":"toolu_1","name":"list","input":{}}}""")
        stream.accept("""{"type":"content_block_delta","index":1,"delta":{"type":"input_json_delta","partial_json":"{\"path\":"}}""")
        stream.accept("""{"type":"content_block_delta","index":1,"delta":{"type":"input_json_delta","partial_json":"\".\"}"}}""")
        stream.accept("""{"type":"message_delta","delta":{"stop_reason":"tool_use"},"usage":{"output_tokens":9}}""")
        stream.accept("""{"type":"message_stop"}""")
        val response = stream.response()
        assertEquals("""{"path":"."}""", response.toolCalls.single().argumentsJson)
        assertEquals("sig", response.thinking.single().signature)
        assertEquals(8L, response.usage?.inputTokens)
        assertEquals(3L, response.usage?.cacheReadTokens)
        assertEquals(9L, response.usage?.outputTokens)
    }

    @Test
    fun responsesErrorEvent() {
        val stream = ResponsesAgentStream { }
        stream.accept("""{"type":"response.output_text.delta","delta":"Hi"}""")
        stream.accept("""{"type":"error","error":{"code":"server_error","message":"Something broke"}}""")
        val error = failsWith<ProviderError.Provider> { stream.response() }
        assertTrue(error.text().contains("Something broke"))
    }

    @Test
    fun geminiErrorEvent() {
        val stream = GeminiStream { }
        stream.accept("""{"error":{"code":429,"message":"Quota exceeded","status":"RESOURCE_EXHAUSTED"}}""")
        val error = failsWith<ProviderError.Provider> { stream.response() }
        assertTrue(error.text().contains("Quota exceeded"))
    }

    @Test
    fun geminiStreamWithoutFinishIsIncomplete() {
        val stream = GeminiStream { }
        stream.accept("""{"candidates":[{"content":{"role":"model","parts":[{"text":"Half"}]}}]}""")
        failsWith<ProviderError.IncompleteGeneration> { stream.response() }
    }
}
