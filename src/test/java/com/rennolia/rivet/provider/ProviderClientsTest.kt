package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentToolDefinition
import com.rennolia.rivet.agent.AgentToolResult
import com.rennolia.rivet.stubs.LlmStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Each client against the LLM stand-in: text, thinking, usage, a tool round, HTTP 500, a cut stream, models. */
class ProviderClientsTest {
    companion object {
        private val llm = LlmStandIn.start()

        @AfterClass
        @JvmStatic
        fun stop() = llm.stop()
    }

    private val clients = listOf(
        ProviderType.OpenAi to llm.openAiBaseUrl, ProviderType.OpenRouter to llm.openAiBaseUrl,
        ProviderType.OpenAiCompatible to llm.openAiBaseUrl, ProviderType.Anthropic to llm.anthropicBaseUrl,
        ProviderType.Gemini to llm.geminiBaseUrl, ProviderType.ChatGptPlan to llm.chatGptBaseUrl,
    ).map { (type, url) -> type.name to providerClient(ProviderConfig(type = type, baseUrl = url), "key") }

    /**
     * A failed assertion ends the loop, so clients after the failing one are not checked in that
     * test.
     */
    private fun each(block: suspend (String, ProviderClient) -> Unit) = runBlocking { for ((n, c) in clients) block(n, c) }

    /**
     * Every request has the same model, the same system prompt and a single read_file tool with an
     * empty schema, so only the messages vary.
     */
    private fun request(vararg messages: AgentMessage) = AgentRequest(
        "stand-in-model", "You are a test.", messages.toList(), listOf(AgentToolDefinition("read_file", "Reads", JsonObject(emptyMap()))),
    )

    private fun user(text: String) = AgentMessage(AgentRole.User, text)

    @Test
    fun textStreamsWithThinkingAndUsage() = each { name, client ->
        val deltas = StringBuilder()
        val reasoning = StringBuilder()
        val response = client.streamAgent(request(user("hello there")), { reasoning.append(it) }, { deltas.append(it) })
        assertEquals(name, "Stand-in reply to: hello there", response.text)
        assertEquals(name, response.text, deltas.toString())
        assertTrue(name, reasoning.contains("hello there"))
        // A missing usage counts as zero output tokens and so fails.
        assertTrue(name, (response.usage?.outputTokens ?: 0L) > 0L)
    }

    @Test
    fun toolCallThenAnswerToItsResult() = each { name, client ->
        val ask = user("""call read_file {"path":"README.md"}""")
        val call = client.streamAgent(request(ask)) { }.toolCalls.single()
        assertEquals(name, "read_file", call.name)
        assertEquals(name, """{"path":"README.md"}""", call.argumentsJson)
        val result = AgentMessage(AgentRole.Tool, toolResults = listOf(AgentToolResult(call.id, "read_file", "# Rivet")))
        val answer = client.streamAgent(request(ask, AgentMessage(AgentRole.Assistant, toolCalls = listOf(call)), result)) { }
        assertEquals(name, "Tool read_file returned: \"# Rivet\"", answer.text)
    }

    @Test
    fun errorsAndCutStreams() = each { name, client ->
        try {
            client.streamAgent(request(user("fail"))) { }
            fail(name)
        } catch (error: ProviderError.Http) {
            assertEquals(name, 500, error.code)
            assertTrue(name, error.text().contains("Stand-in failure"))
        }
        val deltas = StringBuilder()
        try {
            client.streamAgent(request(user("cut"))) { deltas.append(it) }
            fail(name)
        } catch (_: ProviderError.IncompleteGeneration) {
            // Text streamed before the cut must already have reached the delta callback by the
            // time IncompleteGeneration is thrown.
            assertTrue(name, deltas.isNotEmpty())
        }
    }

    @Test
    fun modelsAreListed() = each { name, client ->
        assertTrue(name, client.listModels().isNotEmpty())
        assertTrue(name, client.testConnection().ok)
        // Loopback port 1 is expected to be unreachable. testConnection must report that as a
        // failed result carrying the unreachable message, rather than throw.
        val down = providerClient(ProviderConfig(type = ProviderType.OpenAi, baseUrl = "http://127.0.0.1:1/v1"), "key").testConnection()
        assertFalse(down.ok)
        assertTrue(down.message, down.message.startsWith("Couldn't reach the provider"))
    }
}
