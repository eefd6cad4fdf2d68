package com.rennolia.rivet.runtime

import android.content.Context
import android.system.OsConstants
import com.rennolia.rivet.workspace.SafWorkspace
import com.rennolia.rivet.workspace.WorkspaceFailure
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.WorkspaceSelection
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs the agent's commands, git and previews in a mirror of the chosen project, syncs command
 * changes back, and keeps the checkpoint of each turn that Undo reverts.
 *
 * Construction (in MainActivity, once per app): `RuntimeController(context, workspaceSelection)`;
 * processes defaults to [ManagedProcesses.shared] and storage to `filesDir/runtime`. Every
 * failure the chat reads is a [MirrorFailure] with one of the codes: sync_required,
 * workspace_changed, workspace_unavailable, conflict, checkpoint_unavailable, invalid_path,
 * git_unavailable, process_limit, not_found.
 */
class RuntimeController(
    context: Context,
    private val selection: WorkspaceSelection,
    private val processes: ManagedProcesses = ManagedProcesses.shared,
    private val storage: File = File(context.applicationContext.filesDir, "runtime"),
) {
    private val lock = Mutex()
    private val hashes = ContentHashes()
    private val mirrors = HashMap<String, WorkspaceMirror>()
    private val checkpoints = CheckpointStore(File(storage, "checkpoints"), hashes)

    /** The code that keeps commands from running now, or null when they may run. */
    suspend fun commandBlocker(): String? {
        val identity = selection.currentIdentity() ?: return "workspace_unavailable"
        return if (mirror(identity).pending) "sync_required" else null
    }

    /** Like [commandBlocker] for the agent as a whole: only a sync that is still owed. */
    suspend fun agentFailureState(): String? {
        val identity = selection.currentIdentity() ?: return null
        return if (mirror(identity).pending) "sync_required" else null
    }

    /** Fails while a command's changes have not reached the project yet. */
    suspend fun requireSafCurrent() {
        val identity = selection.currentIdentity() ?: throw MirrorFailure("workspace_unavailable")
        if (mirror(identity).pending) throw MirrorFailure("sync_required")
    }

    /**
     * Runs [command] with `sh -c` in [cwd] (relative to the project root) of the mirror, stops it
     * after [timeoutMs], then syncs what it changed back to the project.
     */
    suspend fun runCommand(command: String, cwd: String, timeoutMs: Long): RuntimeCommandResult = lock.withLock {
        val (identity, workspace) = current()
        val mirror = mirror(identity)
        if (mirror.pending) throw MirrorFailure("sync_required")
        mirror.prepare(workspace)
        val directory = inside(mirror.worktree, cwd)
        if (!directory.isDirectory) throw MirrorFailure("invalid_path", cwd)
        // Until the sync below ends, the command's changes are owed to the project, also when the
        // turn is cancelled midway.
        mirror.markPending()
        val output = try { coroutineScope {
            val run = async(Dispatchers.IO) {
                CommandProcess().run(command, directory.path, commandEnvironment(), timeoutMs)
            }
            val process = processes.register(
                ManagedProcessKind.Command,
                selection.projectName() ?: identity.substringAfterLast('/'),
                identity,
                null,
            ) { run.cancel() }
            try {
                run.await()
            } catch (error: CancellationException) {
                // Stopped from the process list: the turn goes on with what is known.
                if (!run.isCancelled || !currentCoroutineContext().isActive) throw error
                CommandOutput(-OsConstants.SIGTERM, "", "Stopped.", false, false, false)
            } finally {
                processes.finished(process.id)
            }
        } } catch (error: Exception) {
            if (error !is CancellationException) mirror.sync(workspace)
            throw error
        }
        val sync = mirror.sync(workspace)
        RuntimeCommandResult(
            exitCode = output.exitCode,
            stdout = output.stdout,
            stderr = output.stderr,
            stdoutTruncated = output.stdoutTruncated,
            stderrTruncated = output.stderrTruncated,
            timedOut = output.timedOut,
            sync = sync,
        )
    }

    /** Tries again to write a command's pending changes back to the project. */
    suspend fun retryProjectChanges(): MirrorSyncResult = lock.withLock {
        val (identity, workspace) = current()
        mirror(identity).sync(workspace)
    }

    /** `git status` of the project, run by the machine's git in the mirror. */
    suspend fun gitStatus(): RepositoryStatus = lock.withLock {
        val worktree = preparedWorktree()
        val result = git(worktree, "status", "--porcelain=v1", "--branch", "-z")
        if (result.first != 0) return@withLock RepositoryStatus(false, null, emptyList())
        val fields = result.second.split('\u0000')
        var branch: String? = null
        val changes = mutableListOf<RepositoryChange>()
        var index = 0
        while (index < fields.size) {
            val field = fields[index]
            index++
            if (field.length < 3) continue
            if (field.startsWith("## ")) {
                branch = field.removePrefix("## ").removePrefix("No commits yet on ").substringBefore("...")
                continue
            }
            val status = field.take(2)
            changes.add(RepositoryChange(field.substring(3), status))
            // A rename or copy names its source in the next field.
            if (status[0] == 'R' || status[0] == 'C') index++
        }
        RepositoryStatus(true, branch, changes)
    }

    /** `git diff` of the project against HEAD, or of [path] alone. */
    suspend fun gitDiff(path: String?): RepositoryDiff = lock.withLock {
        val worktree = preparedWorktree()
        // An empty path asks for the whole repository, like none.
        val spec = path?.takeIf { it.isNotBlank() }?.let { inside(worktree, it).relativeTo(worktree).path.ifEmpty { "." } }
        val head = git(worktree, "rev-parse", "--verify", "-q", "HEAD").first == 0
        val arguments = buildList {
            add("diff")
            add("--no-color")
            add("--no-ext-diff")
            if (head) add("HEAD")
            add("--")
            spec?.let { add(it) }
        }
        val result = git(worktree, *arguments.toTypedArray())
        if (result.first != 0) return@withLock RepositoryDiff(path, "", false)
        RepositoryDiff(path, result.second, true)
    }

    /**
     * Serves [root] of the mirror over HTTP on 127.0.0.1 as a managed preview and returns its URL
     * at [entry].
     */
    suspend fun startPreview(
        workspace: SafWorkspace,
        boundWorkspaceId: String,
        projectName: String?,
        root: String,
        entry: String,
    ): PreviewLaunch = lock.withLock {
        if (selection.currentIdentity() != boundWorkspaceId) throw MirrorFailure("workspace_changed")
        if (!processes.canStartPreview()) throw MirrorFailure("process_limit")
        val mirror = mirror(boundWorkspaceId)
        mirror.prepare(workspace)
        val folder = inside(mirror.worktree, root)
        if (!folder.isDirectory) throw MirrorFailure("invalid_path", root)
        val page = inside(folder, entry)
        if (!page.exists()) throw MirrorFailure("not_found", entry)
        val entryPath = page.relativeTo(folder).invariantSeparatorsPath
        val server = withContext(Dispatchers.IO) { PreviewServer(folder).start() }
        val encoded = entryPath.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        val url = "http://127.0.0.1:${server.port}/$encoded"
        val process = processes.register(ManagedProcessKind.Preview, projectName ?: folder.name, boundWorkspaceId, url) { id ->
            server.stop()
            processes.finished(id)
        }
        PreviewLaunch(process.id, url, entryPath)
    }

    /** Keeps the project's state before the turn's first change; returns the checkpoint id. */
    suspend fun beginCheckpoint(workspaceId: String): String = lock.withLock {
        checkpointing {
            val workspace = bound(workspaceId)
            if (mirror(workspaceId).pending) throw MirrorFailure("sync_required")
            checkpoints.begin(workspaceId, checkpoints.manifest(workspace))
        }
    }

    /** True when the project still is as the checkpoint's last recorded state left it. */
    suspend fun checkpointMatchesPost(workspaceId: String, checkpointId: String): Boolean = lock.withLock {
        checkpointing {
            val workspace = bound(workspaceId)
            val record = checkpoints.record(checkpointId) ?: return@checkpointing false
            val after = record.after ?: return@checkpointing true
            checkpoints.manifest(workspace) == after
        }
    }

    /** Records the project's state after the turn's latest change. */
    suspend fun recordCheckpointPost(workspaceId: String, checkpointId: String) = lock.withLock {
        checkpointing {
            val workspace = bound(workspaceId)
            val record = checkpoints.record(checkpointId) ?: throw CheckpointFailure("checkpoint_unavailable")
            checkpoints.save(record.copy(after = checkpoints.manifest(workspace)))
        }
    }

    /**
     * Ends the turn's checkpoint and makes it the one Undo reverts; false when the turn changed
     * nothing or the project changed since its last recorded state.
     */
    suspend fun finishCheckpoint(workspaceId: String, checkpointId: String): Boolean = lock.withLock {
        checkpointing {
            val workspace = bound(workspaceId)
            val record = checkpoints.record(checkpointId) ?: return@checkpointing false
            val now = checkpoints.manifest(workspace)
            val finished = record.copy(after = now, finished = true)
            if ((record.after != null && record.after != now) || finished.changed().isEmpty()) {
                checkpoints.remove(checkpointId)
                checkpoints.prune()
                return@checkpointing false
            }
            checkpoints.replaceFinished(finished)
            checkpoints.prune()
            true
        }
    }

    /** The checkpoint Undo would revert in the current project, if any. */
    suspend fun latestCheckpoint(): TurnCheckpoint? {
        val identity = selection.currentIdentity() ?: return null
        return lock.withLock { withContext(Dispatchers.IO) { checkpoints.latest(identity)?.summary() } }
    }

    /**
     * Puts back what the latest checkpoint's turn changed. A path changed since the turn is a
     * conflict, and then nothing is put back.
     */
    suspend fun undoLastCheckpoint(): MirrorSyncResult = lock.withLock {
        val (identity, workspace) = current()
        if (mirror(identity).pending) throw MirrorFailure("sync_required")
        val record = withContext(Dispatchers.IO) { checkpoints.latest(identity) }
            ?: return@withLock MirrorSyncResult(MirrorSync.Failed)
        val after = record.after.orEmpty()
        val changed = record.changed()
        if (changed.isEmpty()) {
            checkpoints.remove(record.id)
            return@withLock MirrorSyncResult(MirrorSync.NoChanges)
        }
        val now = checkpoints.manifest(workspace)
        val conflicts = changed.filter { now[it] != after[it] }
        if (conflicts.isNotEmpty()) {
            return@withLock MirrorSyncResult(MirrorSync.Conflict, conflicts.first(), conflicts = conflicts)
        }
        withContext(Dispatchers.IO) {
            val writer = SafTreeWriter(workspace, workspace.tree().toMutableMap())
            // What the turn made, or turned from file to directory or back, goes first, deepest
            // first; then what was there before comes back, parents first.
            for (path in changed.sortedByDescending { it.count { c -> c == '/' } }) {
                val before = record.before[path]
                val made = after[path] ?: continue
                if (before == null || before.directory != made.directory) writer.delete(path)
            }
            for (path in changed) {
                val before = record.before[path] ?: continue
                if (before.directory) {
                    writer.directory(path)
                } else {
                    FileInputStream(checkpoints.blob(before.sha256.orEmpty())).use { writer.write(path, it) }
                }
            }
            checkpoints.remove(record.id)
            checkpoints.prune()
        }
        MirrorSyncResult(MirrorSync.Ok)
    }

    /** The chosen project and its identity; workspace_unavailable without one. */
    private suspend fun current(): Pair<String, SafWorkspace> {
        val identity = selection.currentIdentity() ?: throw MirrorFailure("workspace_unavailable")
        val workspace = selection.workspace() ?: throw MirrorFailure("workspace_unavailable")
        return identity to workspace
    }

    /** The chosen project, which must still be [workspaceId]. */
    private suspend fun bound(workspaceId: String): SafWorkspace {
        val (identity, workspace) = current()
        if (identity != workspaceId) throw MirrorFailure("workspace_changed")
        return workspace
    }

    /** The mirror's worktree, refreshed from the project unless changes wait to be synced. */
    private suspend fun preparedWorktree(): File {
        val (identity, workspace) = current()
        return mirror(identity).prepare(workspace).worktree
    }

    private fun mirror(identity: String): WorkspaceMirror = synchronized(mirrors) {
        mirrors.getOrPut(identity) {
            val name = sha256Hex(identity.toByteArray()).take(24)
            WorkspaceMirror(File(storage, "mirrors/$name"), identity, hashes)
        }
    }

    /** Runs a checkpoint step; failures other than the mirror's own become checkpoint_unavailable. */
    private suspend fun <T> checkpointing(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (failure: MirrorFailure) {
        throw failure
    } catch (failure: CheckpointFailure) {
        throw MirrorFailure(failure.code)
    } catch (failure: WorkspaceFailure) {
        throw MirrorFailure(
            if (failure.reason == WorkspaceFailure.Reason.ACCESS_LOST) "workspace_unavailable" else "checkpoint_unavailable",
        )
    } catch (_: Exception) {
        throw MirrorFailure("checkpoint_unavailable")
    }

    /** [relative] under [base]; invalid_path when it would leave it. */
    private fun inside(base: File, relative: String): File {
        val path = try {
            WorkspacePath.of(relative)
        } catch (_: WorkspaceFailure) {
            throw MirrorFailure("invalid_path", relative)
        }
        return if (path.value.isEmpty()) base else File(base, path.value)
    }

    /** The environment commands see: the app's PATH, a home and a temporary folder of their own. */
    private fun commandEnvironment(): Array<String> {
        val home = File(storage, "home").apply { mkdirs() }
        val temporary = File(storage, "tmp").apply { mkdirs() }
        return arrayOf(
            "PATH=${System.getenv("PATH") ?: "/usr/local/bin:/usr/bin:/bin:/system/bin"}",
            "HOME=${home.path}",
            "TMPDIR=${temporary.path}",
            "LANG=C.UTF-8",
            "TERM=dumb",
        )
    }

    /** Runs the machine's git in [worktree]: exit code and standard output (up to 1 MiB). */
    private suspend fun git(worktree: File, vararg arguments: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        val process = try {
            ProcessBuilder(listOf("git", "--no-pager") + arguments)
                .directory(worktree)
                .apply {
                    environment()["GIT_OPTIONAL_LOCKS"] = "0"
                    environment()["GIT_TERMINAL_PROMPT"] = "0"
                    environment()["HOME"] = File(storage, "home").apply { mkdirs() }.path
                }
                .start()
        } catch (_: java.io.IOException) {
            throw MirrorFailure("git_unavailable")
        }
        process.outputStream.close()
        val errors = Thread { process.errorStream.use { it.copyTo(NullSink) } }.apply {
            isDaemon = true
            start()
        }
        val capture = BoundedCapture(1024 * 1024)
        process.inputStream.use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                capture.append(buffer, read)
            }
        }
        val code = process.waitFor()
        errors.join(1000)
        code to capture.text()
    }

    private object NullSink : java.io.OutputStream() {
        override fun write(b: Int) = Unit

        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }
}
