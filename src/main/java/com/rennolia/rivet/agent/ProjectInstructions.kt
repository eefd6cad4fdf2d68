package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.SafWorkspace
import com.rennolia.rivet.workspace.WorkspaceFailure
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.readProjectInstruction
import com.rennolia.rivet.workspace.sha256
import com.rennolia.rivet.workspace.toHex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** The AGENTS.md files that apply to the paths the agent touches. */
class ProjectInstructions(private val workspace: SafWorkspace) {
    /** The paths [call] names, each true when it is a folder whose own AGENTS.md applies. */
    fun targets(call: AgentToolCall): List<Pair<WorkspacePath, Boolean>> = try {
        val args = Json.parseToJsonElement(call.argumentsJson).jsonObject
        listOf("path", "destination", "cwd", "root").mapNotNull { key ->
            (args[key] as? JsonPrimitive)?.contentOrNull?.let { WorkspacePath.of(it) to (key != "path" || call.name in FOLDER_TOOLS) }
        }
    } catch (_: Exception) {
        emptyList()
    }

    /** Reads AGENTS.md in the root and in each folder from the root down to each observed path. */
    suspend fun load(observed: Map<WorkspacePath, Boolean>): ProjectInstructionSet {
        val folders = sortedSetOf(compareBy<WorkspacePath>({ it.segments.size }, { it.value }), WorkspacePath.ROOT)
        for ((path, exact) in observed) {
            var folder = if (exact) path else path.parent()
            while (folder != WorkspacePath.ROOT && folders.add(folder)) folder = folder.parent()
        }
        val files = folders.mapNotNull { folder ->
            val file = folder.child("AGENTS.md")
            try {
                file.value to workspace.readProjectInstruction(file, 64 * 1024)
            } catch (_: WorkspaceFailure) {
                null
            }
        }
        return ProjectInstructionSet(files.mapIndexed { order, (path, content) -> ProjectInstructionFile(path, content, order) })
    }

    private companion object {
        val FOLDER_TOOLS = setOf("list_files", "search_files", "create_directory", "git_diff")
    }
}

data class ProjectInstructionSet(val files: List<ProjectInstructionFile>)

/** Carries project instructions into the transcript as Context messages. */
object ProjectContext {
    private val header = Regex("""^Project instructions: (.+) \(workspace (.+), sha256 (\w+)\)""")

    /** Context messages for the files of [set] that [messages] don't carry yet with this content. */
    fun updates(messages: List<AgentMessage>, workspaceId: String?, set: ProjectInstructionSet): List<AgentMessage> {
        val delivered = messages.filter { it.role == AgentRole.Context }.mapNotNull { header.find(it.text)?.value }.toSet()
        return set.files.mapNotNull { file ->
            val line = "Project instructions: ${file.path} (workspace $workspaceId, sha256 ${toHex(sha256(file.content.toByteArray()))})"
            if (line in delivered) null else AgentMessage(AgentRole.Context, "$line\nFollow them for work in its folder and below.\n\n${file.content}")
        }
    }
}
