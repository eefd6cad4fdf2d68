/*
 * Exercises AgentToolExecutor and ProjectInstructions on a temporary folder that
 * LocalDocumentsProvider serves and WorkspaceSelection chooses, so every call goes through
 * SafWorkspace. Each call is first prepared from its JSON arguments and then executed. Results
 * come back as JSON text, and failures come back as an error object. The executor reads the
 * workspace identity from the selection at the time of each call.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.stubs.LocalDocumentsProvider
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.WorkspaceSelection
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The file tools on a folder served by the documents stand-in, the autonomy rule and AGENTS.md. */
@RunWith(RobolectricTestRunner::class)
class AgentToolExecutorTest {
    private val folder: File = Files.createTempDirectory("tools").toFile().apply {
        File(this, "src").mkdirs()
        File(this, "src/a.txt").writeText("héllo\nworld\n")
        // The folder gets 201 files, one more than the 200 entries the listing below expects, so
        // the cap shows as limited.
        repeat(201) { File(this, "many/f$it").apply { parentFile!!.mkdirs() }.writeText("match") }
    }
    private val selection = WorkspaceSelection(RuntimeEnvironment.getApplication())
    /**
     * The name that select returns is dropped; only the workspace it makes current is kept.
     */
    private val saf = runBlocking { selection.select(LocalDocumentsProvider.install(folder)) }.let { selection.workspace()!! }
    private val executor = AgentToolExecutor(SafAgentWorkspace(saf), { selection.currentIdentity() })

    private fun prepare(name: String, args: String) = runBlocking { executor.prepare(AgentToolCall("c", name, args)) }

    private fun run(name: String, args: String): String = runBlocking { prepare(name, args).execute().content }

    /**
     * Returns the raw JSON of one field, so a string keeps its quotes and escapes and can be
     * pasted into another JSON argument.
     */
    private fun field(json: String, key: String) = Json.parseToJsonElement(json).jsonObject[key].toString()

    @Test
    fun toolsActOnTheFolder() {
        val listed = run("list_files", """{"path":"many"}""")
        assertEquals(200, Json.parseToJsonElement(field(listed, "entries")).jsonArray.size)
        assertEquals("true", field(listed, "limited"))
        // The offset counts bytes. "héllo\n" is 7 bytes because é takes two, so offset 7 starts at
        // "world\n", while offset 2 falls inside é and is refused.
        assertEquals("\"world\\n\"", field(run("read_file", """{"path":"src/a.txt","offset":7}"""), "text"))
        assertEquals("{\"error\":\"invalid_offset\"}", run("read_file", """{"path":"src/a.txt","offset":2}"""))
        assertEquals("{\"error\":\"not_found\"}", run("read_file", """{"path":"src/none.txt"}"""))

        // This hash is taken before the append, so a patch quoting it fails with conflict; a fresh
        // read supplies the hash that lets the same edit through.
        val hash = field(run("read_file", """{"path":"src/a.txt"}"""), "sha256")
        File(folder, "src/a.txt").appendText("changed\n")
        val patch = """{"path":"src/a.txt","expected_sha256":%s,"edits":[{"old_text":"world","new_text":"all"}]}"""
        assertEquals("{\"error\":\"conflict\"}", run("patch_file", patch.format(hash)))
        run("patch_file", patch.format(field(run("read_file", """{"path":"src/a.txt"}"""), "sha256")))
        assertEquals("héllo\nall\nchanged\n", File(folder, "src/a.txt").readText())

        // The rename is prepared before the file changes, and its execution then fails with
        // changed.
        val rename = prepare("rename_path", """{"path":"src/a.txt","new_name":"b.txt"}""")
        File(folder, "src/a.txt").appendText("!")
        assertEquals("{\"error\":\"changed\"}", runBlocking { rename.execute().content })

        val delete = prepare("delete_path", """{"path":"src"}""")
        // After the failed rename, src holds only a.txt, hence "1 entry".
        val described = runBlocking { executor.describeDestructive(delete.approval!!) }!!
        assertEquals("Deletes the folder src and 1 entry in it.", described.detail)
        runBlocking { delete.execute() }
        assertFalse(File(folder, "src").exists())
    }

    @Test
    fun autonomyRuleAsksByMode() {
        val write = prepare("write_file", """{"path":"a","content":""}""")
        val delete = prepare("delete_path", """{"path":"many"}""")
        // Ask asks even for a write, BasicYolo allows writes but asks before a delete, and Yolo
        // allows both; a read is allowed even under Ask.
        assertEquals(ApprovalDecision.AskUser, approvalDecision(AutonomyMode.Ask, write))
        assertEquals(ApprovalDecision.AutoAuthorize, approvalDecision(AutonomyMode.BasicYolo, write))
        assertEquals(ApprovalDecision.AskUser, approvalDecision(AutonomyMode.BasicYolo, delete))
        assertEquals(ApprovalDecision.AutoAuthorize, approvalDecision(AutonomyMode.Yolo, delete))
        assertEquals(ApprovalDecision.AutoAuthorize, approvalDecision(AutonomyMode.Ask, prepare("read_file", "{}")))
    }

    @Test
    fun agentsFilesLoadFromTheRootDownOnce() = runBlocking {
        File(folder, "AGENTS.md").writeText("Use tabs.")
        File(folder, "src/AGENTS.md").writeText("No globals.")
        val project = ProjectInstructions(saf)
        val set = project.load(linkedMapOf(WorkspacePath.of("src/a.txt") to false))
        assertEquals(listOf("AGENTS.md", "src/AGENTS.md"), set.files.map { it.path })
        val updates = ProjectContext.updates(emptyList(), "tree", set)
        assertTrue(updates.size == 2 && updates[1].text.endsWith("No globals."))
        // Passing the first updates back in yields nothing new, so each file is added only once.
        assertTrue(ProjectContext.updates(updates, "tree", set).isEmpty())
    }
}
