package com.rennolia.rivet.agent

import android.app.Application
import com.rennolia.rivet.stubs.LocalDocumentsProvider
import com.rennolia.rivet.workspace.SafWorkspace
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.WorkspaceSelection
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The file tools on a local folder served by the documents stand-in, the autonomy rule and AGENTS.md. */
@RunWith(RobolectricTestRunner::class)
class AgentToolExecutorTest {
    private lateinit var folder: File
    private lateinit var saf: SafWorkspace
    private lateinit var executor: AgentToolExecutor
    private var calls = 0

    @Before
    fun setUp() = runBlocking {
        val application: Application = RuntimeEnvironment.getApplication()
        folder = Files.createTempDirectory("rivet-tools").toFile()
        File(folder, "src").mkdirs()
        File(folder, "src/a.txt").writeText("héllo\nworld\n")
        val selection = WorkspaceSelection(application)
        selection.select(LocalDocumentsProvider.install(folder))
        saf = requireNotNull(selection.workspace())
        executor = AgentToolExecutor(SafAgentWorkspace(saf), { selection.currentIdentity() })
    }

    private fun run(name: String, args: String): AgentToolResult = runBlocking {
        executor.prepare(AgentToolCall("c${calls++}", name, args)).execute()
    }

    private fun value(result: AgentToolResult): JsonObject = Json.parseToJsonElement(result.content).jsonObject

    private fun error(result: AgentToolResult): String? =
        if (result.isError) value(result)["error"]?.jsonPrimitive?.content else null

    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    @Test
    fun listStopsAt200AndSaysSo() {
        File(folder, "many").mkdirs()
        repeat(205) { File(folder, "many/f$it.txt").writeText("x") }
        val listed = value(run("list_files", """{"path":"many"}"""))
        assertEquals(200, listed["entries"]!!.jsonArray.size)
        assertTrue(listed["limited"]!!.jsonPrimitive.boolean)
        val root = value(run("list_files", "{}"))
        assertFalse(root["limited"]!!.jsonPrimitive.boolean)
        assertEquals("directory", root["entries"]!!.jsonArray.first { it.jsonObject["name"]!!.jsonPrimitive.content == "src" }
            .jsonObject["type"]!!.jsonPrimitive.content)
    }

    @Test
    fun readGivesRegionsWithOffsetsAndFailureCodes() {
        val whole = value(run("read_file", """{"path":"src/a.txt"}"""))
        assertEquals("héllo\nworld\n", whole["text"]!!.jsonPrimitive.content)
        assertEquals(13L, whole["size"]!!.jsonPrimitive.long)
        assertEquals(sha("héllo\nworld\n"), whole["sha256"]!!.jsonPrimitive.content)
        assertNull(whole["next_offset"])
        val tail = value(run("read_file", """{"path":"src/a.txt","offset":7}"""))
        assertEquals("world\n", tail["text"]!!.jsonPrimitive.content)
        assertEquals(7, tail["start"]!!.jsonPrimitive.int)
        // Offset 2 falls inside the two bytes of "é".
        assertEquals("invalid_offset", error(run("read_file", """{"path":"src/a.txt","offset":2}""")))
        assertEquals("invalid_offset", error(run("read_file", """{"path":"src/a.txt","offset":99}""")))
        assertEquals("not_found", error(run("read_file", """{"path":"src/missing.txt"}""")))
        assertEquals("invalid_path", error(run("read_file", """{"path":"../etc/passwd"}""")))
        File(folder, "big.txt").writeText("y".repeat(20_000))
        val big = value(run("read_file", """{"path":"big.txt"}"""))
        assertEquals(8192, big["end"]!!.jsonPrimitive.int)
        assertEquals(8192, big["next_offset"]!!.jsonPrimitive.int)
    }

    @Test
    fun searchFindsLinesAndNamesAndKeepsItsLimits() {
        val report = value(run("search_files", """{"query":"world"}"""))
        val hit = report["hits"]!!.jsonArray.single().jsonObject
        assertEquals("src/a.txt", hit["path"]!!.jsonPrimitive.content)
        assertEquals(2, hit["line"]!!.jsonPrimitive.int)
        assertFalse(report["truncated"]!!.jsonPrimitive.boolean)
        File(folder, "lines.txt").writeText((1..300).joinToString("\n") { "match $it" })
        val limited = value(run("search_files", """{"query":"match"}"""))
        assertEquals(200, limited["hits"]!!.jsonArray.size)
        assertTrue(limited["truncated"]!!.jsonPrimitive.boolean)
        assertEquals("invalid_query", error(run("search_files", """{"query":""}""")))
    }

    @Test
    fun writeAndPatchCheckTheHash() {
        assertFalse(run("write_file", """{"path":"new/deep/b.txt","content":"one\n"}""").isError)
        assertEquals("one\n", File(folder, "new/deep/b.txt").readText())
        assertEquals("exists", error(run("write_file", """{"path":"new/deep/b.txt","content":"two"}""")))
        val stale = sha("one\n")
        File(folder, "new/deep/b.txt").writeText("changed outside\n")
        assertEquals("conflict", error(run("write_file", """{"path":"new/deep/b.txt","content":"two","expected_sha256":"$stale"}""")))
        val patch = """{"path":"new/deep/b.txt","expected_sha256":"%s","edits":[{"old_text":"outside","new_text":"here"}]}"""
        assertEquals("conflict", error(run("patch_file", patch.format(stale))))
        val patched = run("patch_file", patch.format(sha("changed outside\n")))
        assertEquals(sha("changed here\n"), value(patched)["sha256"]!!.jsonPrimitive.content)
        assertEquals("Edited  new/deep/b.txt", patched.summary)
        assertEquals("changed here\n", File(folder, "new/deep/b.txt").readText())
        assertEquals("edit_not_found", error(run("patch_file", patch.format(sha("changed here\n")))))
    }

    @Test
    fun createsFilesAndFolders() {
        val file = value(run("create_file", """{"path":"docs/empty.md"}"""))
        assertEquals(sha(""), file["sha256"]!!.jsonPrimitive.content)
        assertTrue(File(folder, "docs/empty.md").isFile)
        assertFalse(run("create_directory", """{"path":"docs/more/deep"}""").isError)
        assertTrue(File(folder, "docs/more/deep").isDirectory)
        assertEquals("exists", error(run("create_directory", """{"path":"docs"}""")))
    }

    @Test
    fun renameAndMoveRefuseWhatChangedAfterApproval() = runBlocking {
        val rename = executor.prepare(AgentToolCall("r", "rename_path", """{"path":"src/a.txt","new_name":"b.txt"}"""))
        File(folder, "src/a.txt").writeText("edited after approval")
        assertEquals("changed", error(rename.execute()))
        assertEquals("Renamed  src/b.txt", run("rename_path", """{"path":"src/a.txt","new_name":"b.txt"}""").summary)
        assertTrue(File(folder, "src/b.txt").isFile)

        File(folder, "dest").mkdirs()
        val move = executor.prepare(AgentToolCall("m", "move_path", """{"path":"src/b.txt","destination":"dest"}"""))
        File(folder, "src/b.txt").appendText("!")
        assertEquals("changed", error(move.execute()))
        val moved = value(run("move_path", """{"path":"src/b.txt","destination":"dest"}"""))
        assertEquals("dest/b.txt", moved["path"]!!.jsonPrimitive.content)
        assertTrue(File(folder, "dest/b.txt").isFile)
        assertFalse(File(folder, "src/b.txt").exists())
    }

    @Test
    fun deleteDescribesAndRemovesAFolder() = runBlocking {
        File(folder, "src/b.txt").writeText("b")
        val prepared = executor.prepare(AgentToolCall("d", "delete_path", """{"path":"src"}"""))
        assertEquals(AgentToolEffect.DestructiveWorkspaceMutation, prepared.effect)
        val described = executor.describeDestructive(requireNotNull(prepared.approval))!!
        assertTrue(described.destructive)
        assertEquals("Deletes the folder src and 2 entries in it.", described.detail)
        assertTrue(value(prepared.execute())["deleted"]!!.jsonPrimitive.boolean)
        assertFalse(File(folder, "src").exists())
        assertEquals("not_found", error(run("delete_path", """{"path":"src"}""")))
        assertEquals("invalid_path", error(run("delete_path", """{"path":""}""")))
    }

    @Test
    fun downloadWritesTheFetchedFile() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/lib.js") { exchange ->
            val body = "console.log(1)\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/lib.js"
            val result = run("download_file", """{"url":"$url","path":"vendor/lib.js"}""")
            assertEquals("Downloaded  vendor/lib.js", result.summary)
            assertEquals("console.log(1)\n", File(folder, "vendor/lib.js").readText())
            assertEquals("hash_mismatch", error(run("download_file", """{"url":"$url","path":"x.js","sha256":"00"}""")))
            assertEquals("exists", error(run("download_file", """{"url":"$url","path":"vendor/lib.js"}""")))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun autonomyRuleAsksByMode() {
        val call = AgentToolCall("x", "write_file", "{}")
        val routine = PreparedAgentTool(call, AgentApprovalRequest(call, "Write"), AgentToolEffect.WorkspaceMutation, BasicAutonomyRisk.Routine) {
            error("not run")
        }
        val elevated = PreparedAgentTool(call, AgentApprovalRequest(call, "Delete"), AgentToolEffect.DestructiveWorkspaceMutation) {
            error("not run")
        }
        val reading = PreparedAgentTool(call, null) { error("not run") }
        assertEquals(ApprovalDecision.AskUser, approvalDecision(AutonomyMode.Ask, routine))
        assertEquals(ApprovalDecision.AskUser, approvalDecision(AutonomyMode.Ask, elevated))
        assertEquals(ApprovalDecision.AutoAuthorize, approvalDecision(AutonomyMode.BasicYolo, routine))
        assertEquals(ApprovalDecision.AskUser, approvalDecision(AutonomyMode.BasicYolo, elevated))
        assertEquals(ApprovalDecision.AutoAuthorize, approvalDecision(AutonomyMode.Yolo, elevated))
        AutonomyMode.entries.forEach { assertEquals(ApprovalDecision.AutoAuthorize, approvalDecision(it, reading)) }
        runBlocking {
            val write = executor.prepare(AgentToolCall("w", "write_file", """{"path":"a","content":""}"""))
            assertEquals(BasicAutonomyRisk.Routine, write.risk)
            assertNull(executor.prepare(AgentToolCall("r", "read_file", """{"path":"a"}""")).approval)
            assertEquals("unknown_tool", executor.prepare(AgentToolCall("u", "format_disk", "{}")).failure)
        }
    }

    @Test
    fun agentsFilesLoadFromTheRootDownAndReachTheTranscriptOnce() = runBlocking {
        File(folder, "AGENTS.md").writeText("Use tabs.")
        File(folder, "src/AGENTS.md").writeText("No globals in src.")
        File(folder, "other").mkdirs()
        File(folder, "other/AGENTS.md").writeText("Not this one.")
        val project = ProjectInstructions(saf)
        val targets = project.targets(AgentToolCall("w", "write_file", """{"path":"src/a.txt","content":""}"""))
        assertEquals(listOf(WorkspacePath.of("src/a.txt") to false), targets)
        val set = project.load(linkedMapOf(WorkspacePath.of("src/a.txt") to false))
        assertEquals(listOf("AGENTS.md", "src/AGENTS.md"), set.files.map { it.path })
        val updates = ProjectContext.updates(emptyList(), "tree", set)
        assertEquals(2, updates.size)
        assertTrue(updates.all { it.role == AgentRole.Context } && updates[1].text.endsWith("No globals in src."))
        assertTrue(ProjectContext.updates(updates, "tree", set).isEmpty())
        File(folder, "src/AGENTS.md").writeText("Globals allowed.")
        val changed = ProjectContext.updates(updates, "tree", project.load(linkedMapOf(WorkspacePath.of("src") to true)))
        assertEquals(1, changed.size)
        assertTrue(changed.single().text.endsWith("Globals allowed."))
    }
}
