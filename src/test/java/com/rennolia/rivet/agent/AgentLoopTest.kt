/*
 * Runs AgentLoop against two scripted replies: the first asks for the echo tool as call c1, and
 * the second answers "done". Every test goes through run, which records each message list the loop
 * sends and each tool execution. It also checks that the messages emitted during the turn equal
 * the result without its opening user message.
 */
package com.rennolia.rivet.agent

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** AgentLoop's tool round: a reply with a tool call runs the tool, then the loop asks again. */
class AgentLoopTest {
    /**
     * JUnit builds a new instance for each test, so these lists start empty every time.
     */
    private val ran = mutableListOf<String>()
    private val seen = mutableListOf<List<AgentMessage>>()

    private fun run(mode: AutonomyMode, approve: Boolean = true, workspaceCurrent: Boolean = true) = runBlocking {
        // removeFirst throws if the loop asks the model a third time.
        val replies = ArrayDeque(listOf(AgentResponse("", listOf(AgentToolCall("c1", "echo", "{}"))), AgentResponse("done")))
        val emitted = mutableListOf<AgentMessage>()
        val result = AgentLoop(
            stream = { messages, _, onDelta -> seen += messages; replies.removeFirst().also { onDelta(it.text) } },
            prepare = { call ->
                PreparedAgentTool(call, AgentApprovalRequest(call, "Echo"), AgentToolEffect.WorkspaceMutation) {
                    ran += call.name
                    AgentToolResult(call.id, call.name, "echoed")
                }
            },
            awaitApproval = { approve },
            workspaceCurrent = { workspaceCurrent },
        ).run(listOf(AgentMessage(AgentRole.User, "go")), listOf(AgentToolDefinition("echo", "", JsonObject(emptyMap()))), { }, { emitted += it }, mode)
        assertEquals(result.messages.drop(1), emitted)
        result
    }

    @Test
    fun toolRoundThenAnswer() {
        val result = run(AutonomyMode.Yolo)
        assertEquals(AgentStopReason.Completed, result.stopReason)
        assertEquals(listOf("echo"), ran)
        // Index 2 follows the user prompt at 0 and the assistant reply carrying the call at 1.
        assertEquals("echoed", result.messages[2].toolResults.single().content)
        // The second request carries those three messages: the prompt, the call and the tool
        // result.
        assertEquals(3, seen[1].size)
        assertEquals("done", result.messages.last().text)
    }

    @Test
    fun deniedCallIsNotRun() {
        val result = run(AutonomyMode.Ask, approve = false)
        assertTrue(ran.isEmpty())
        assertTrue(result.messages[2].toolResults.single().content.contains("denied"))
    }

    @Test
    fun workspaceChangeStopsBeforeTheTool() {
        val result = run(AutonomyMode.Yolo, workspaceCurrent = false)
        assertEquals(AgentStopReason.WorkspaceChanged, result.stopReason)
        assertTrue(ran.isEmpty())
        // Even though the tool never ran, the last message still answers call c1.
        assertEquals("c1", result.messages.last().toolResults.single().callId)
    }
}
