package com.rennolia.rivet.agent

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** AgentLoop's tool round: a reply with a tool call runs the tool, then the loop asks again. */
class AgentLoopTest {

    private val tool = AgentToolDefinition("echo", "Echoes", kotlinx.serialization.json.JsonObject(emptyMap()))

    private fun loop(
        replies: ArrayDeque<AgentResponse>,
        seen: MutableList<List<AgentMessage>>,
        approve: Boolean = true,
        needsApproval: Boolean = false,
        ran: MutableList<String> = mutableListOf(),
    ) = AgentLoop(
        stream = { messages, _, onDelta ->
            seen += messages
            replies.removeFirst().also { if (it.text.isNotEmpty()) onDelta(it.text) }
        },
        prepare = { call ->
            PreparedAgentTool(
                call,
                if (needsApproval) AgentApprovalRequest(call, "Echo") else null,
                effect = AgentToolEffect.WorkspaceMutation,
            ) {
                ran += call.name
                AgentToolResult(call.id, call.name, "echoed ${call.argumentsJson}", summary = "Echoed")
            }
        },
        awaitApproval = { approve },
    )

    @Test
    fun toolRoundThenAnswer() = runBlocking {
        val replies = ArrayDeque(
            listOf(
                AgentResponse("", listOf(AgentToolCall("c1", "echo", """{"x":1}"""))),
                AgentResponse("done"),
            ),
        )
        val seen = mutableListOf<List<AgentMessage>>()
        val emitted = mutableListOf<AgentMessage>()
        val lifecycle = mutableListOf<AgentToolLifecycle>()
        val text = StringBuilder()
        val result = loop(replies, seen).run(
            seed = listOf(AgentMessage(AgentRole.User, "go")),
            tools = listOf(tool),
            onTextDelta = { text.append(it) },
            onMessage = { emitted += it },
            autonomyMode = AutonomyMode.Yolo,
            onToolLifecycle = { lifecycle += it },
        )
        assertEquals(AgentStopReason.Completed, result.stopReason)
        assertEquals(2, result.modelTurns)
        assertEquals(1, result.toolCalls)
        assertEquals(listOf(AgentRole.Assistant, AgentRole.Tool, AgentRole.Assistant), emitted.map { it.role })
        assertEquals("echoed {\"x\":1}", emitted[1].toolResults.single().content)
        // The second request carries the tool call and its result.
        assertEquals(3, seen[1].size)
        assertEquals("done", text.toString())
        assertEquals(listOf(AgentToolLifecycle.Phase.Started, AgentToolLifecycle.Phase.Finished), lifecycle.map { it.phase })
        assertEquals(4, result.messages.size)
    }

    @Test
    fun deniedCallIsNotRun() = runBlocking {
        val replies = ArrayDeque(
            listOf(AgentResponse("", listOf(AgentToolCall("c1", "echo", "{}"))), AgentResponse("ok")),
        )
        val ran = mutableListOf<String>()
        val result = loop(replies, mutableListOf(), approve = false, needsApproval = true, ran = ran).run(
            seed = listOf(AgentMessage(AgentRole.User, "go")),
            tools = listOf(tool),
            onTextDelta = { },
            onMessage = { },
            autonomyMode = AutonomyMode.Ask,
        )
        assertTrue(ran.isEmpty())
        val toolResult = result.messages[2].toolResults.single()
        assertTrue(toolResult.isError)
        assertTrue(toolResult.content.contains("denied"))
    }

    @Test
    fun workspaceChangeStopsBeforeTheTool() = runBlocking {
        val replies = ArrayDeque(listOf(AgentResponse("", listOf(AgentToolCall("c1", "echo", "{}")))))
        val ran = mutableListOf<String>()
        val loop = AgentLoop(
            stream = { _, _, _ -> replies.removeFirst() },
            prepare = { call -> PreparedAgentTool(call, null) { ran += call.name; AgentToolResult(call.id, call.name, "x") } },
            awaitApproval = { true },
            workspaceCurrent = { false },
        )
        val result = loop.run(listOf(AgentMessage(AgentRole.User, "go")), listOf(tool), { }, { }, AutonomyMode.Yolo)
        assertEquals(AgentStopReason.WorkspaceChanged, result.stopReason)
        assertTrue(ran.isEmpty())
        // The call still gets a result, so the transcript can be sent again.
        assertEquals("c1", result.messages.last().toolResults.single().callId)
    }
}
