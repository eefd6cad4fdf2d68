/*
 * Turns model tool calls into prepared actions for the agent loop. prepare decodes the arguments
 * and normalizes paths. It returns a PreparedAgentTool with an approval request, effect, risk and
 * execute action. Decoding and path errors become a prepared failure whose code comes from
 * failureCode. The execute method maps an action's exceptions the same way. Apart from
 * cancellation, a failing call yields an error result instead of an exception. The other public
 * helpers build the JSON bodies for results: success, failure, snapshot, entry, read region and
 * bounded search values.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.agent.AgentToolEffect.Download
import com.rennolia.rivet.agent.AgentToolEffect.ForegroundCommand
import com.rennolia.rivet.agent.AgentToolEffect.PersistentProcess
import com.rennolia.rivet.agent.AgentToolEffect.Preview
import com.rennolia.rivet.agent.AgentToolEffect.WorkspaceMutation
import com.rennolia.rivet.agent.BasicAutonomyRisk.Elevated
import com.rennolia.rivet.agent.BasicAutonomyRisk.Routine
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Offers the tools to the model and prepares each call: arguments, approval and action (runtime hooks null when absent). */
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

    /** The arguments of the tools that name paths only. */
    @Serializable
    data class PathArgs(val path: String = "", val destination: String = "", val root: String = "", val entry: String = "index.html")

    // A missing offset reads from the start of the file.
    @Serializable
    data class ReadArgs(val path: String, val offset: Long = 0)

    // A null expectedSha256 means the model gave no hash.
    @Serializable
    data class WriteArgs(val path: String, val content: String, @SerialName("expected_sha256") val expectedSha256: String? = null)

    @Serializable
    data class EditArgs(@SerialName("old_text") val oldText: String, @SerialName("new_text") val newText: String)

    // expectedSha256 has no default, so a patch without it fails decoding. kotlinx
    // SerializationException extends IllegalArgumentException, so failureCode reports
    // invalid_arguments.
    @Serializable
    data class PatchArgs(val path: String, @SerialName("expected_sha256") val expectedSha256: String, val edits: List<EditArgs>)

    @Serializable
    data class SearchArgs(val query: String, val path: String = "")

    @Serializable
    data class RenameArgs(val path: String, @SerialName("new_name") val newName: String)

    // Both hashes are optional and are passed to prepareDownload separately.
    @Serializable
    data class DownloadArgs(val url: String, val path: String, val sha256: String? = null, @SerialName("expected_sha256") val expectedSha256: String? = null)

    // The default of 120,000 ms is two minutes. prepareChecked rejects values outside 1 to
    // 1,800,000 ms.
    @Serializable
    data class CommandArgs(val command: String, val cwd: String = "", @SerialName("timeout_ms") val timeoutMs: Long = 120_000)

    @Serializable
    data class StopProcessArgs(@SerialName("process_id") val processId: String)

    /** The tools offered to the model; runtime tools only with their hook. */
    val tools: List<AgentToolDefinition> by lazy {
        /**
         * The filter keeps catalog order. Because the list is lazy, it is computed from the hooks
         * on first access.
         */
        AgentToolCatalog.definitions.filter {
            when (it.name) {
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
        // Cancellation is rethrown so that coroutine cancellation is not turned into a tool
        // failure.
        prepareChecked(call)
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (failure: Exception) {
        val code = failureCode(failure)
        // The failure has no approval request. AgentLoop runs a prepared failure's execute
        // directly, so the model receives this code as the result.
        PreparedAgentTool(call, null, failure = code, execute = invalidCodeAction(this, call, code))
    }

    private suspend fun prepareChecked(call: AgentToolCall): PreparedAgentTool {
        // Only PATH_TOOLS decode PathArgs; other calls use its defaults, so path is the normalized
        // "" unless the tool decodes its own arguments.
        val paths = if (call.name in PATH_TOOLS) args<PathArgs>(call) else PathArgs()
        val path = path(paths.path)
        return when (call.name) {
            "list_files" -> readOnly(call) { prepareList(path, call) }
            "read_file" -> args<ReadArgs>(call).let { readOnly(call, ReadRegionAction(this, path(it.path), it, call)::run) }
            "search_files" -> args<SearchArgs>(call).let { readOnly(call, SearchAction(this, path(it.path), it, call)::run) }
            "write_file" -> args<WriteArgs>(call).let {
                // The whole new content is the approval detail; mutation cuts it to 2000
                // characters.
                mutation(call, "Write ${path(it.path)}", it.content, Routine, WriteAction(this, call, path(it.path), it)::run)
            }
            "patch_file" -> args<PatchArgs>(call).let { args ->
                val edits = args.edits.map { AgentTextEdit(it.oldText, it.newText) }
                // For example, one edit of "a" to "b" gives the detail "- a\n+ b".
                val detail = edits.joinToString("\n") { "- ${it.oldText}\n+ ${it.newText}" }
                mutation(call, "Edit ${path(args.path)}", detail, Routine, PatchAction(this, call, path(args.path), args, edits)::run)
            }
            "create_file" -> mutation(call, "Create file $path", "", Routine, CreateFileAction(this, path, call)::run)
            "create_directory" -> mutation(call, "Create folder $path", "", Routine, createDirectoryAction(this, path, call))
            "move_path" -> path(paths.destination).let { destination ->
                val stamps = workspace.observeStructural(path, false) to workspace.observeStructural(destination, false)
                // Moves are Elevated risk, while writes, patches, creation and renames are
                // Routine.
                mutation(call, "Move $path", "Into /$destination", Elevated, moveAction(this, path, destination, stamps.first, stamps.second, call))
            }
            "rename_path" -> args<RenameArgs>(call).let { args ->
                val renamed = path(args.path)
                val stamp = workspace.observeStructural(renamed, false)
                mutation(call, "Rename $renamed", "To ${args.newName}", Routine, renameAction(this, renamed, args, stamp, call))
            }
            "delete_path" -> PreparedAgentTool(
                call,
                AgentApprovalRequest(call, "Delete $path", destructive = true),
                AgentToolEffect.DestructiveWorkspaceMutation,
                Elevated,
                execute = mutationAction(this, call, deleteAction(this, path, workspace.observeStructural(path, true), call)),
            )
            "download_file" -> args<DownloadArgs>(call).let { args ->
                val target = path(args.path)
                // This action is not wrapped by mutationAction, unlike the workspace mutations
                // above.
                PreparedAgentTool(call, AgentApprovalRequest(call, "Download to $target", args.url), Download, Elevated) {
                    prepareDownload(call, downloader, args, args.sha256, target, args.expectedSha256)
                }
            }
            "run_command" -> args<CommandArgs>(call).let { args ->
                if (args.command.isBlank() || args.timeoutMs !in 1..30 * 60_000L) throw AgentWorkspaceFailure("invalid_arguments")
                val run = AgentToolRunCommand(this, call, args, path(args.cwd))
                PreparedAgentTool(call, AgentApprovalRequest(call, "Run a command", args.command), ForegroundCommand, Elevated, execute = run)
            }
            "git_status" -> PreparedAgentTool(call, null) { execute(call) { prepareGitStatus(call) } }
            "git_diff" -> PreparedAgentTool(call, null) { execute(call) { prepareGitDiff(path.ifEmpty { null }, call) } }
            "start_preview" -> {
                val root = path(paths.root)
                // The detail shows the entry as given, while the action receives its normalized
                // form; the entry defaults to index.html.
                val request = AgentApprovalRequest(call, "Start a preview", "Serves /$root, opening ${paths.entry}")
                PreparedAgentTool(call, request, Preview, Elevated, execute = AgentToolStartPreview(this, call, root, path(paths.entry)))
            }
            "list_processes" -> PreparedAgentTool(call, null, execute = AgentToolListProcesses(this, call))
            "stop_process" -> args<StopProcessArgs>(call).let { args ->
                val stop = AgentToolStopProcess(this, call, currentWorkspaceIdentity(), args)
                PreparedAgentTool(call, AgentApprovalRequest(call, "Stop a project operation", args.processId), PersistentProcess, Routine, execute = stop)
            }
            else -> throw AgentWorkspaceFailure("unknown_tool")
        }
    }

    /** Says what a delete removes; null for other requests, which pass on unchanged. */
    suspend fun describeDestructive(request: AgentApprovalRequest): AgentApprovalRequest? {
        if (request.call.name != "delete_path") return null
        return try {
            val path = path(args<PathArgs>(request.call).path)
            val entry = workspace.stat(path)
            val detail = if (entry.directory) {
                // Counts above 200 are shown as "over 200"; one gives "1 entry" and zero gives "0
                // entries".
                val count = workspace.list(path).size
                "Deletes the folder $path and ${if (count > 200) "over 200" else count} ${if (count == 1) "entry" else "entries"} in it."
            } else {
                "Deletes the file $path (${entry.size} bytes)."
            }
            request.copy(detail = detail, destructive = true)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            null
        }
    }

    suspend fun currentWorkspaceIdentity(): String = currentIdentity() ?: throw AgentWorkspaceFailure("workspace_unavailable")

    suspend fun requireSafCurrent() = safCheck()

    /** Runs [action], turning its failures into the call's error result. */
    suspend fun execute(call: AgentToolCall, action: suspend () -> AgentToolResult): AgentToolResult = try {
        action()
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (failure: Exception) {
        failure(call, failureCode(failure))
    }

    // The summary is the given summary, else the detail, else "".
    fun success(call: AgentToolCall, value: JsonObject, summary: String? = null, detail: String? = null): AgentToolResult =
        AgentToolResult(call.id, call.name, value.toString(), false, summary ?: detail.orEmpty())

    fun failure(call: AgentToolCall, code: String): AgentToolResult =
        AgentToolResult(call.id, call.name, buildJsonObject { put("error", code) }.toString(), true, "Failed  ${call.name}")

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
        // requested_path is added only when the workspace reports a path different from the one
        // asked for.
        if (entry.path != requestedPath) put("requested_path", requestedPath)
        put("type", if (entry.directory) "directory" else "file")
    }

    /** A read region; next_offset is where to read on, absent at the end of the file. */
    fun readRegionValue(path: String, region: AgentFileRegion): JsonObject = buildJsonObject {
        put("path", path)
        put("text", region.text)
        put("sha256", region.sha256)
        put("size", region.size)
        put("start", region.startOffset)
        put("end", region.endOffset)
        // For example, a 20,000-byte file read to end 8192 gets next_offset 8192; a region ending
        // at the file size gets none.
        if (region.endOffset < region.size) put("next_offset", region.endOffset)
    }

    /** The search report, dropping hits from the end until it fits 24 KiB. */
    fun boundedSearchValue(report: AgentSearchReport): JsonObject {
        // bytesRead from the report is not included in the output.
        var count = report.hits.size
        while (true) {
            val value = buildJsonObject {
                put("hits", buildJsonArray {
                    report.hits.take(count).forEach { hit ->
                        add(buildJsonObject {
                            put("path", hit.path.value)
                            put("line", hit.line)
                            put("preview", hit.preview)
                        })
                    }
                })
                put("files_read", report.filesRead)
                put("unreadable", report.unreadableEntries)
                put("truncated", report.truncated || count < report.hits.size)
            }
            // The size is measured in UTF-8 bytes. With zero hits the value is returned even if it
            // is still too large.
            if (count == 0 || value.toString().toByteArray().size <= 24 * 1024) return value
            // The count shrinks to three quarters each round, for example 100, 75, 56, 42, and the
            // truncated flag turns true as soon as any hit is dropped.
            count = count * 3 / 4
        }
    }

    private fun readOnly(call: AgentToolCall, action: suspend () -> AgentToolResult) =
        PreparedAgentTool(call, null, execute = ReadOnlyAction(this, call, action)::run)

    private fun mutation(call: AgentToolCall, title: String, detail: String, risk: BasicAutonomyRisk, action: suspend () -> AgentToolResult) =
        PreparedAgentTool(call, AgentApprovalRequest(call, title, detail.take(2000)), WorkspaceMutation, risk, execute = mutationAction(this, call, action))

    // Blank arguments are read as {}, so classes whose fields all have defaults still decode.
    private inline fun <reified T> args(call: AgentToolCall): T = json.decodeFromString<T>(call.argumentsJson.ifBlank { "{}" })

    /** The normalized form of a path the model gave; ".." fails with invalid_path. */
    private fun path(raw: String): String = WorkspacePath.of(raw).value

    // The types are checked in this order, so the first matching type decides the code, and
    // anything unmatched becomes tool_failed.
    private fun failureCode(failure: Exception): String = when (failure) {
        is AgentWorkspaceFailure -> failure.code
        is WorkspaceFailure -> failure.reason.code
        is MirrorFailure -> failure.code
        is IllegalArgumentException -> "invalid_arguments"
        else -> "tool_failed"
    }

    private companion object {
        /**
         * These tools take only PathArgs fields, so prepareChecked decodes PathArgs for them.
         */
        val PATH_TOOLS = setOf("list_files", "create_file", "create_directory", "move_path", "delete_path", "git_diff", "start_preview")
        /**
         * Unknown keys are ignored, so extra fields from the model do not fail decoding.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
