package com.rennolia.rivet.agent

import com.rennolia.rivet.runtime.ManagedProcesses
import com.rennolia.rivet.runtime.MirrorFailure
import com.rennolia.rivet.runtime.PreviewLaunch
import com.rennolia.rivet.runtime.ProjectDownloader
import com.rennolia.rivet.runtime.RepositoryDiff
import com.rennolia.rivet.runtime.RepositoryStatus
import com.rennolia.rivet.runtime.RuntimeCommandResult
import com.rennolia.rivet.workspace.WorkspaceFailure
import com.rennolia.rivet.workspace.WorkspacePath
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Offers the agent's tools to the model and turns each call into a [PreparedAgentTool]: the
 * arguments checked, the approval it needs, and the action that runs it on [workspace] (files)
 * or through the runtime hooks (commands, git, previews, processes; null when unavailable).
 */
class AgentToolExecutor(
    val workspace: AgentWorkspace,
    private val currentIdentity: suspend () -> String?,
    private val safCheck: suspend () -> Unit = {},
    val runCommand: (suspend (String, String, Long) -> RuntimeCommandResult?)? = null,
    val startPreview: (suspend (String, String) -> PreviewLaunch?)? = null,
    val gitStatus: (suspend () -> RepositoryStatus?)? = null,
    gitDiffSource: (suspend (String) -> RepositoryDiff?)? = null,
    val managedProcesses: ManagedProcesses? = null,
    private val downloader: ProjectDownloader = ProjectDownloader(),
) {
    /** The diff of one path, or of the whole repository for null (passed on as ""). */
    val gitDiff: (suspend (String?) -> RepositoryDiff?)? = gitDiffSource?.let { source -> { path -> source(path.orEmpty()) } }

    @Serializable
    data class ListArgs(val path: String = "")

    @Serializable
    data class ReadArgs(val path: String, val offset: Long = 0)

    @Serializable
    data class WriteArgs(
        val path: String,
        val content: String,
        @SerialName("expected_sha256") val expectedSha256: String? = null,
    )

    @Serializable
    data class EditArgs(@SerialName("old_text") val oldText: String, @SerialName("new_text") val newText: String)

    @Serializable
    data class PatchArgs(
        val path: String,
        @SerialName("expected_sha256") val expectedSha256: String,
        val edits: List<EditArgs>,
    )

    @Serializable
    data class SearchArgs(val query: String, val path: String = "")

    @Serializable
    data class MoveArgs(val path: String, val destination: String)

    @Serializable
    data class RenameArgs(val path: String, @SerialName("new_name") val newName: String)

    @Serializable
    data class DownloadArgs(
        val url: String,
        val path: String,
        val sha256: String? = null,
        @SerialName("expected_sha256") val expectedSha256: String? = null,
    )

    @Serializable
    data class CommandArgs(
        val command: String,
        val cwd: String = "",
        @SerialName("timeout_ms") val timeoutMs: Long = 120_000,
    )

    @Serializable
    data class GitDiffArgs(val path: String? = null)

    @Serializable
    data class PreviewArgs(val root: String = "", val entry: String = "index.html")

    @Serializable
    data class StopProcessArgs(@SerialName("process_id") val processId: String)

    /** The tools offered to the model; runtime tools only when their hook is there. */
    val tools: List<AgentToolDefinition> by lazy {
        AgentToolCatalog.definitions.filter { definition ->
            when (definition.name) {
                "run_command" -> runCommand != null
                "git_status" -> gitStatus != null
                "git_diff" -> gitDiff != null
                "start_preview" -> startPreview != null
                "list_processes", "stop_process" -> managedProcesses != null
                else -> true
            }
        }
    }

    /** Checks the arguments of [call] and prepares it; a bad call is prepared as its failure. */
    suspend fun prepare(call: AgentToolCall): PreparedAgentTool = try {
        prepareChecked(call)
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (failure: Exception) {
        val code = failureCode(failure)
        PreparedAgentTool(call, null, failure = code, execute = invalidCodeAction(this, call, code))
    }

    private suspend fun prepareChecked(call: AgentToolCall): PreparedAgentTool = when (call.name) {
        "list_files" -> readOnly(call) { prepareList(path(args<ListArgs>(call).path), call) }
        "read_file" -> args<ReadArgs>(call).let { args ->
            readOnly(call, ReadRegionAction(this, path(args.path), args, call)::run)
        }
        "search_files" -> args<SearchArgs>(call).let { args ->
            readOnly(call, SearchAction(this, path(args.path), args, call)::run)
        }
        "write_file" -> args<WriteArgs>(call).let { args ->
            val path = path(args.path)
            mutation(call, "Write $path", args.content.take(PREVIEW_CHARS), BasicAutonomyRisk.Routine, WriteAction(this, call, path, args)::run)
        }
        "patch_file" -> args<PatchArgs>(call).let { args ->
            val path = path(args.path)
            val edits = args.edits.map { AgentTextEdit(it.oldText, it.newText) }
            val detail = edits.joinToString("\n") { "- ${it.oldText}\n+ ${it.newText}" }.take(PREVIEW_CHARS)
            mutation(call, "Edit $path", detail, BasicAutonomyRisk.Routine, PatchAction(this, call, path, args, edits)::run)
        }
        "create_file" -> path(args<ListArgs>(call).path).let { path ->
            mutation(call, "Create file $path", "", BasicAutonomyRisk.Routine, CreateFileAction(this, path, call)::run)
        }
        "create_directory" -> path(args<ListArgs>(call).path).let { path ->
            mutation(call, "Create folder $path", "", BasicAutonomyRisk.Routine, createDirectoryAction(this, path, call))
        }
        "move_path" -> args<MoveArgs>(call).let { args ->
            val path = path(args.path)
            val destination = path(args.destination)
            val source = workspace.observeStructural(path, false)
            val target = workspace.observeStructural(destination, false)
            mutation(
                call,
                "Move $path",
                "Into ${destination.ifEmpty { "the project folder" }}",
                BasicAutonomyRisk.Elevated,
                moveAction(this, path, destination, source, target, call),
            )
        }
        "rename_path" -> args<RenameArgs>(call).let { args ->
            val path = path(args.path)
            val stamp = workspace.observeStructural(path, false)
            mutation(call, "Rename $path", "To ${args.newName}", BasicAutonomyRisk.Routine, renameAction(this, path, args, stamp, call))
        }
        "delete_path" -> path(args<ListArgs>(call).path).let { path ->
            val stamp = workspace.observeStructural(path, true)
            PreparedAgentTool(
                call,
                AgentApprovalRequest(call, "Delete $path", destructive = true),
                AgentToolEffect.DestructiveWorkspaceMutation,
                BasicAutonomyRisk.Elevated,
                execute = mutationAction(this, call, deleteAction(this, path, stamp, call)),
            )
        }
        "download_file" -> args<DownloadArgs>(call).let { args ->
            val path = path(args.path)
            PreparedAgentTool(
                call,
                AgentApprovalRequest(call, "Download to $path", args.url),
                AgentToolEffect.Download,
                BasicAutonomyRisk.Elevated,
            ) { prepareDownload(call, downloader, args, args.sha256, path, args.expectedSha256) }
        }
        "run_command" -> args<CommandArgs>(call).let { args ->
            if (args.command.isBlank() || args.timeoutMs !in 1..MAX_COMMAND_MS) throw AgentWorkspaceFailure("invalid_arguments")
            PreparedAgentTool(
                call,
                AgentApprovalRequest(call, "Run a command", args.command),
                AgentToolEffect.ForegroundCommand,
                BasicAutonomyRisk.Elevated,
                execute = AgentToolRunCommand(this, call, args, path(args.cwd)),
            )
        }
        "git_status" -> PreparedAgentTool(call, null) { execute(call) { prepareGitStatus(call) } }
        "git_diff" -> args<GitDiffArgs>(call).let { args ->
            val path = args.path?.let(::path)
            PreparedAgentTool(call, null) { execute(call) { prepareGitDiff(path, call) } }
        }
        "start_preview" -> args<PreviewArgs>(call).let { args ->
            val root = path(args.root)
            val entry = path(args.entry)
            PreparedAgentTool(
                call,
                AgentApprovalRequest(call, "Start a preview", "Serves ${root.ifEmpty { "the project folder" }}, opening $entry"),
                AgentToolEffect.Preview,
                BasicAutonomyRisk.Elevated,
                execute = AgentToolStartPreview(this, call, root, entry),
            )
        }
        "list_processes" -> PreparedAgentTool(call, null, execute = AgentToolListProcesses(this, call))
        "stop_process" -> args<StopProcessArgs>(call).let { args ->
            PreparedAgentTool(
                call,
                AgentApprovalRequest(call, "Stop a project operation", args.processId),
                AgentToolEffect.PersistentProcess,
                BasicAutonomyRisk.Routine,
                execute = AgentToolStopProcess(this, call, currentWorkspaceIdentity(), args),
            )
        }
        else -> throw AgentWorkspaceFailure("unknown_tool")
    }

    /**
     * Says what a delete removes: a file's size, or how many entries a folder holds. Null for
     * other requests, which pass on unchanged.
     */
    suspend fun describeDestructive(request: AgentApprovalRequest): AgentApprovalRequest? {
        if (request.call.name != "delete_path") return null
        return try {
            val path = path(args<ListArgs>(request.call).path)
            val entry = workspace.stat(path)
            val detail = if (entry.directory) {
                val count = workspace.list(path).size
                "Deletes the folder $path and ${if (count > 200) "more than 200" else count.toString()} " +
                    "${if (count == 1) "entry" else "entries"} in it."
            } else {
                "Deletes the file $path${entry.size?.let { " ($it bytes)" }.orEmpty()}."
            }
            request.copy(detail = detail, destructive = true)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            null
        }
    }

    /** The identity of the project this executor works on; without one, workspace_unavailable. */
    suspend fun currentWorkspaceIdentity(): String =
        currentIdentity() ?: throw AgentWorkspaceFailure("workspace_unavailable")

    /** Fails when the project's storage grant is no longer the one the turn began with. */
    suspend fun requireSafCurrent() {
        safCheck()
    }

    /** Runs [action], turning its failures into the call's error result. */
    suspend fun execute(call: AgentToolCall, action: suspend () -> AgentToolResult): AgentToolResult = try {
        action()
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (failure: Exception) {
        failure(call, failureCode(failure))
    }

    fun success(call: AgentToolCall, value: JsonObject, summary: String? = null, detail: String? = null): AgentToolResult =
        AgentToolResult(call.id, call.name, value.toString(), false, summary ?: detail.orEmpty())

    /** The error result {"error": code}. */
    fun failure(call: AgentToolCall, code: String): AgentToolResult = AgentToolResult(
        call.id,
        call.name,
        buildJsonObject { put("error", code) }.toString(),
        isError = true,
        summary = "Failed  ${call.name}",
    )

    /** A file's state after a change: path, hash and size. */
    fun snapshot(call: AgentToolCall, snapshot: AgentFileSnapshot, summary: String): AgentToolResult = success(
        call,
        buildJsonObject {
            put("path", snapshot.path)
            put("sha256", snapshot.sha256)
            put("size", snapshot.size)
        },
        summary,
    )

    fun entryValue(entry: AgentWorkspaceEntry, requestedPath: String): JsonObject = buildJsonObject {
        put("path", entry.path)
        if (entry.path != requestedPath) put("requested_path", requestedPath)
        put("type", if (entry.directory) "directory" else "file")
        if (!entry.directory) entry.size?.let { put("size", it) }
    }

    /** A read region with the offset to read on from, absent at the end of the file. */
    fun readRegionValue(path: String, region: AgentFileRegion): JsonObject = buildJsonObject {
        put("path", path)
        put("text", region.text)
        put("sha256", region.sha256)
        put("size", region.size)
        put("start", region.startOffset)
        put("end", region.endOffset)
        if (region.endOffset < region.size) put("next_offset", region.endOffset)
    }

    /** The search report, dropping hits from the end until it fits 24 KiB. */
    fun boundedSearchValue(report: AgentSearchReport): JsonObject {
        var count = report.hits.size
        while (true) {
            val value = buildJsonObject {
                put("hits", buildJsonArray {
                    report.hits.take(count).forEach { hit ->
                        add(buildJsonObject {
                            put("path", hit.path.value)
                            hit.line?.let { put("line", it) }
                            put("preview", hit.preview)
                            if (hit.directory) put("type", "directory")
                        })
                    }
                })
                put("files_read", report.filesRead)
                put("bytes_read", report.bytesRead)
                put("unreadable", report.unreadableEntries)
                put("truncated", report.truncated || count < report.hits.size)
            }
            if (count == 0 || value.toString().toByteArray(Charsets.UTF_8).size <= 24 * 1024) return value
            count = count * 3 / 4
        }
    }

    private fun readOnly(call: AgentToolCall, action: suspend () -> AgentToolResult) =
        PreparedAgentTool(call, null, execute = ReadOnlyAction(this, call, action)::run)

    private fun mutation(
        call: AgentToolCall,
        title: String,
        detail: String,
        risk: BasicAutonomyRisk,
        action: suspend () -> AgentToolResult,
    ) = PreparedAgentTool(
        call,
        AgentApprovalRequest(call, title, detail),
        AgentToolEffect.WorkspaceMutation,
        risk,
        execute = mutationAction(this, call, action),
    )

    private inline fun <reified T> args(call: AgentToolCall): T = json.decodeFromString<T>(call.argumentsJson.ifBlank { "{}" })

    /** The normalized form of a path the model gave; ".." and the like fail with invalid_path. */
    private fun path(raw: String): String = WorkspacePath.of(raw).value

    private fun failureCode(failure: Exception): String = when (failure) {
        is AgentWorkspaceFailure -> failure.code
        is WorkspaceFailure -> failure.reason.code
        is MirrorFailure -> failure.code
        is SerializationException, is IllegalArgumentException -> "invalid_arguments"
        else -> "tool_failed"
    }

    companion object {
        /** The tools that change the project. */
        val MUTATION_TOOLS = setOf(
            "write_file", "patch_file", "create_file", "create_directory", "move_path", "rename_path",
            "delete_path", "download_file", "run_command",
        )

        private const val PREVIEW_CHARS = 2000
        private const val MAX_COMMAND_MS = 30L * 60 * 1000
        private val json = Json { ignoreUnknownKeys = true }
    }
}
