package com.rennolia.rivet.provider

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentToolDefinition
import com.rennolia.rivet.agent.AgentToolResult
import com.rennolia.rivet.stubs.LlmStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test

/**
 * Each client against the LLM stand-in: text with thinking, a tool call, the answer after a tool
 * result, usage, an HTTP 500 and a stream cut short; and the models list.
 */
class ProviderClientsTest {

    companion object {
        private lateinit var standIn: LlmStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            standIn = LlmStandIn.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            standIn.stop()
        }
    }

    private val readFile = AgentToolDefinition(
        "read_file",
        "Reads a file",
        buildJsonObject { put("type", "object") },
    )

    private fun clients(): List<Pair<String, ProviderClient>> = listOf(
        "openai" to providerClient(ProviderConfig(type = ProviderType.OpenAi, baseUrl = standIn.openAiBaseUrl), "key"),
        "openrouter" to providerClient(ProviderConfig(type = ProviderType.OpenRouter, baseUrl = standIn.openAiBaseUrl), "key"),
        "compatible" to providerClient(
            ProviderConfig(type = ProviderType.OpenAiCompatible, baseUrl = standIn.openAiBaseUrl), "key",
        ),
        "anthropic" to providerClient(ProviderConfig(type = ProviderType.Anthropic, baseUrl = standIn.anthropicBaseUrl), "key"),
        "gemini" to providerClient(ProviderConfig(type = ProviderType.Gemini, baseUrl = standIn.geminiBaseUrl), "key"),
        "chatgpt" to providerClient(ProviderConfig(type = ProviderType.ChatGptPlan, baseUrl = standIn.chatGptBaseUrl), "token"),
    )

    private fun request(vararg messages: AgentMessage) = AgentRequest(
        model = "stand-in-model",
        system = "You are a test.",
        messages = messages.toList(),
        tools = listOf(readFile),
    )

    @Test
    fun textStreamsWithThinkingAndUsage() = runBlocking {
        for ((name, client) in clients()) {
            val deltas = StringBuilder()
            val reasoning = StringBuilder()
            val response = client.streamAgent(
                request(AgentMessage(AgentRole.User, "hello there")),
                { reasoning.append(it) },
                { deltas.append(it) },
            )
            assertEquals(name, "Stand-in reply to: hello there", response.text)
            assertEquals(name, response.text, deltas.toString())
            assertTrue(name, reasoning.contains("hello there"))
            assertTrue(name, response.toolCalls.isEmpty())
            assertNotNull(name, response.usage)
            assertTrue(name, (response.usage?.outputTokens ?: 0L) > 0L)
        }
    }

    @Test
    fun toolCallIsParsed() = runBlocking {
        for ((name, client) in clients()) {
            val response = client.streamAgent(
                request(AgentMessage(AgentRole.User, """call read_file {"path":"README.md"}""")),
            ) { }
            assertEquals(name, 1, response.toolCalls.size)
            val call = response.toolCalls.single()
            assertEquals(name, "read_file", call.name)
            assertEquals(name, """{"path":"README.md"}""", call.argumentsJson)
            assertTrue(name, call.id.isNotBlank())
        }
    }

    @Test
    fun answerAfterToolResultQuotesIt() = runBlocking {
        for ((name, client) in clients()) {
            val call = AgentToolCall("call_9", "read_file", """{"path":"README.md"}""")
            val response = client.streamAgent(
                request(
                    AgentMessage(AgentRole.User, """call read_file {"path":"README.md"}"""),
                    AgentMessage(AgentRole.Assistant, toolCalls = listOf(call)),
                    AgentMessage(AgentRole.Tool, toolResults = listOf(AgentToolResult("call_9", "read_file", "# Rivet"))),
                ),
            ) { }
            assertTrue(name + ": " + response.text, response.text.startsWith("Tool read_file returned:"))
            assertTrue(name + ": " + response.text, response.text.contains("# Rivet"))
        }
    }

    @Test
    fun http500ShowsTheProvidersMessage() = runBlocking {
        for ((name, client) in clients()) {
            try {
                client.streamAgent(request(AgentMessage(AgentRole.User, "fail"))) { }
                fail("$name: no error")
            } catch (error: ProviderError) {
                assertTrue(name, error is ProviderError.Http && error.code == 500)
                assertTrue(name + ": " + error.text(), error.text().contains("Stand-in failure"))
            }
        }
    }

    @Test
    fun streamCutShortIsIncomplete() = runBlocking {
        for ((name, client) in clients()) {
            val deltas = StringBuilder()
            try {
                client.streamAgent(request(AgentMessage(AgentRole.User, "cut"))) { deltas.append(it) }
                fail("$name: no error")
            } catch (error: ProviderError.IncompleteGeneration) {
                assertTrue(name, deltas.isNotEmpty())
                assertTrue(name, error.text().isNotBlank())
            }
        }
    }

    @Test
    fun modelsAreListed() = runBlocking {
        for ((name, client) in clients()) {
            val models = client.listModels()
            assertTrue(name, models.isNotEmpty())
            assertTrue(name, client.testConnection().ok)
        }
    }

    @Test
    fun unreachableProviderSaysSo() = runBlocking {
        val client = providerClient(ProviderConfig(type = ProviderType.OpenAi, baseUrl = "http://127.0.0.1:1/v1"), "key")
        val result = client.testConnection()
        assertTrue(!result.ok)
        assertTrue(result.message, result.message.startsWith("Couldn't reach the provider"))
    }
}
