package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.SafWorkspace
import com.rennolia.rivet.workspace.WorkspaceFailure
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.readProjectInstruction
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** The AGENTS.md files that apply to the paths the agent touches, read from the project. */
class ProjectInstructions(private val workspace: SafWorkspace) {
    /**
     * The paths [call] names, each with whether it is a folder whose own AGENTS.md applies
     * (false: only the folders above it).
     */
    fun targets(call: AgentToolCall): List<Pair<WorkspacePath, Boolean>> {
        val args = try {
            Json.parseToJsonElement(call.argumentsJson).jsonObject
        } catch (_: Exception) {
            return emptyList()
        }
        val folders = call.name in FOLDER_TOOLS
        return listOfNotNull(
            path(args, "path")?.let { it to folders },
            path(args, "destination")?.let { it to true },
            path(args, "cwd")?.let { it to true },
            path(args, "root")?.let { it to true },
        )
    }

    /** Reads AGENTS.md in the root and in every folder from the root down to each observed path. */
    suspend fun load(observed: Map<WorkspacePath, Boolean>): ProjectInstructionSet {
        val folders = sortedSetOf(compareBy<WorkspacePath>({ it.segments.size }, { it.value }), WorkspacePath.ROOT)
        for ((path, exact) in observed) {
            var folder = if (exact) path else path.parent()
            while (folder != WorkspacePath.ROOT) {
                folders.add(folder)
                folder = folder.parent()
            }
        }
        val files = folders.mapNotNull { folder ->
            val file = folder.child(FILE_NAME)
            try {
                file.value to workspace.readProjectInstruction(file, MAX_BYTES)
            } catch (_: WorkspaceFailure) {
                null
            }
        }
        return ProjectInstructionSet(files.mapIndexed { order, (path, content) -> ProjectInstructionFile(path, content, order) })
    }

    private fun path(args: JsonObject, key: String): WorkspacePath? = try {
        (args[key] as? JsonPrimitive)?.contentOrNull?.let(WorkspacePath::of)
    } catch (_: WorkspaceFailure) {
        null
    }

    companion object {
        const val FILE_NAME = "AGENTS.md"
        const val MAX_BYTES = 64 * 1024

        /** Tools whose "path" names a folder. */
        private val FOLDER_TOOLS = setOf("list_files", "search_files", "create_directory")
    }
}

/** The instruction files that apply now, from the root down. */
data class ProjectInstructionSet(val files: List<ProjectInstructionFile>)

/** Carries project instructions into the transcript as Context messages. */
object ProjectContext {
    private const val HEADER = "Project instructions"
    private val headerPattern = Regex("""^$HEADER: (.+) \(workspace (.+), sha256 ([0-9a-f]+)\)$""")

    /**
     * Context messages for the files of [set] that [messages] do not yet carry, with this
     * content, for [workspaceId]; empty when all are there.
     */
    fun updates(messages: List<AgentMessage>, workspaceId: String?, set: ProjectInstructionSet): List<AgentMessage> {
        val delivered = messages.filter { it.role == AgentRole.Context }
            .mapNotNull { headerPattern.find(it.text.lineSequence().firstOrNull().orEmpty())?.destructured }
            .map { (path, workspace, hash) -> Triple(path, workspace, hash) }
            .toSet()
        return set.files.mapNotNull { file ->
            val hash = sha256(file.content)
            if (Triple(file.path, workspaceId.toString(), hash) in delivered) return@mapNotNull null
            AgentMessage(
                AgentRole.Context,
                "$HEADER: ${file.path} (workspace $workspaceId, sha256 $hash)\n" +
                    "Follow these instructions for work in this folder and below it.\n\n${file.content}",
            )
        }
    }

    private fun sha256(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
