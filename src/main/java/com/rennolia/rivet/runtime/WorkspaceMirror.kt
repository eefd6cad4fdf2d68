package com.rennolia.rivet.runtime

import android.provider.DocumentsContract
import com.rennolia.rivet.workspace.SafWorkspace
import com.rennolia.rivet.workspace.WorkspaceEntry
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.createChild
import com.rennolia.rivet.workspace.deleteEntry
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Entry for a missing file, carrying the SHA-256 of empty content. */
private val emptyFile =
  MirrorEntry(
    exists = false,
    size = 0L,
    sha256 = MessageDigest.getInstance("SHA-256").digest().toHex(),
  )

/** Short status code of a workspace mirror sync. */
val MirrorSync.code: String
  get() =
    when (this) {
      // Exhaustive when with no else branch, so adding a MirrorSync value stops compilation here
      // until it is given a code.
      MirrorSync.Ok -> "ok"
      MirrorSync.NoChanges -> "no_changes"
      MirrorSync.Failed -> "failed"
      MirrorSync.Conflict -> "conflict"
    }

/** Drop `excluded` paths from a manifest. */
private fun Map<String, MirrorEntry>.withoutExcluded(excluded: Set<String>): Map<String, MirrorEntry> =
  if (excluded.isEmpty()) this else filterKeys { it !in excluded }

/** Lower-case hex of a byte array. */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** Writes that go nowhere, for hashing a file without keeping it. */
private object NullOutput : OutputStream() {
  override fun write(b: Int) = Unit

  override fun write(b: ByteArray, off: Int, len: Int) = Unit
}

/** SHA-256 and size of a local file. */
internal fun File.fingerprint(): MirrorEntry {
  val digest = MessageDigest.getInstance("SHA-256")
  val buffer = ByteArray(64 * 1024)
  var size = 0L
  FileInputStream(this).use { input ->
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      digest.update(buffer, 0, read)
      size += read
    }
  }
  return MirrorEntry(size = size, sha256 = digest.digest().toHex())
}

/** Every entry under the workspace's root, keyed by path, each parent before its children. */
internal suspend fun SafWorkspace.tree(): Map<String, WorkspaceEntry> {
  val entries = linkedMapOf<String, WorkspaceEntry>()
  val pending = ArrayDeque<WorkspaceEntry>()
  pending.add(root())
  while (pending.isNotEmpty()) {
    for (child in children(pending.removeFirst(), 5000)) {
      entries[child.path.value] = child
      if (child.directory) pending.add(child)
    }
  }
  return entries
}

/**
 * Hashes of provider files, remembered by document, size and modification time so an unchanged
 * file is not read again.
 */
internal class ContentHashes {
  private val known = ConcurrentHashMap<String, Triple<Long, Long, String>>()

  /** The remembered hash of [entry], when its size and time still match. */
  fun of(entry: WorkspaceEntry): String? {
    val size = entry.size ?: return null
    val time = entry.modifiedTime ?: return null
    return known[entry.documentId]?.takeIf { it.first == size && it.second == time }?.third
  }

  fun remember(entry: WorkspaceEntry, sha256: String) {
    val size = entry.size ?: return
    val time = entry.modifiedTime ?: return
    known[entry.documentId] = Triple(size, time, sha256)
  }

  /** The hash of [entry]'s content, read through the provider unless remembered. */
  suspend fun hash(workspace: SafWorkspace, entry: WorkspaceEntry): MirrorEntry {
    of(entry)?.let { return MirrorEntry(size = entry.size, sha256 = it) }
    val print = workspace.stream(entry, NullOutput, null)
    remember(entry, print.sha256)
    return MirrorEntry(size = print.size, sha256 = print.sha256)
  }
}

/**
 * Changes the project tree path by path, keeping [entries] (path to entry, "" for the root)
 * current as it goes.
 */
internal class SafTreeWriter(
  private val workspace: SafWorkspace,
  private val entries: MutableMap<String, WorkspaceEntry>,
) {
  /** The directory at [path], made (with its parents) when missing. */
  suspend fun directory(path: String): WorkspaceEntry {
    if (path.isEmpty()) return entries[""] ?: workspace.root().also { entries[""] = it }
    entries[path]?.let { existing ->
      if (existing.directory) return existing
      delete(path)
    }
    val parent = directory(WorkspacePath.of(path).parent().value)
    val created = workspace.createChild(parent, DocumentsContract.Document.MIME_TYPE_DIR, WorkspacePath.of(path))
    entries[path] = created
    return created
  }

  /**
   * Replaces or creates the file at [path] with [input]'s bytes; [onCreated] runs between the
   * creation of a new document and its first write.
   */
  suspend fun write(
    path: String,
    input: InputStream,
    onCreated: (WorkspaceEntry) -> Unit = {},
  ): SafWorkspace.BinaryFingerprint {
    var target = entries[path]
    if (target != null && target.directory) {
      delete(path)
      target = null
    }
    if (target == null) {
      val workspacePath = WorkspacePath.of(path)
      val parent = directory(workspacePath.parent().value)
      val mime = URLConnection.guessContentTypeFromName(workspacePath.name) ?: "application/octet-stream"
      target = workspace.createChild(parent, mime, workspacePath)
      entries[path] = target
      onCreated(target)
    }
    return workspace.writeBytes(target, input)
  }

  /** Deletes the entry at [path] and forgets everything beneath it. */
  suspend fun delete(path: String) {
    val entry = entries[path] ?: return
    workspace.deleteEntry(entry, entry.path)
    entries.keys.removeAll { it == path || it.startsWith("$path/") }
  }
}

/**
 * A copy of one SAF project in app storage, where commands run. The baseline is the state both
 * sides shared at the last refresh or sync; what a command changes against it is written back
 * to the project, and a path the project changed too is a conflict, where the project wins.
 */
internal class WorkspaceMirror(
  private val directory: File,
  private val workspaceId: String,
  private val hashes: ContentHashes,
) {
  val worktree = File(directory, "tree")
  private val baselineFile = File(directory, "baseline.json")
  private val pendingFile = File(directory, "pending")
  private val partialFile = File(directory, "partial.json")
  private val incoming = File(directory, "incoming")
  private var baseline: Map<String, MirrorEntry> = load()

  /** True while a command's changes wait to be synced back. */
  val pending: Boolean
    get() = pendingFile.exists()

  /** Marks the worktree's changes as owed to the project until the next sync. */
  fun markPending() {
    directory.mkdirs()
    pendingFile.createNewFile()
  }

  /** Brings the worktree to the project's current state, unless changes wait to be synced. */
  suspend fun prepare(workspace: SafWorkspace): MirrorReady = withContext(Dispatchers.IO) {
    if (pending) return@withContext MirrorReady(worktree, true)
    worktree.mkdirs()
    val saf = workspace.tree()
    val next = linkedMapOf<String, MirrorEntry>()
    for ((path, entry) in saf) {
      val local = File(worktree, path)
      if (entry.directory) {
        if (!local.isDirectory) {
          local.delete()
          local.mkdirs()
        }
        next[path] = MirrorEntry(directory = true)
        continue
      }
      val known = baseline[path]
      if (known != null && !known.directory && hashes.of(entry) == known.sha256 &&
        Files.isRegularFile(local.toPath(), LinkOption.NOFOLLOW_LINKS) && local.fingerprint() == known
      ) {
        next[path] = known
        continue
      }
      next[path] = copyIn(workspace, entry, local)
    }
    removeExtra(worktree, "", saf.keys)
    baseline = next
    save()
    MirrorReady(worktree, false)
  }

  /** Writes what changed in the worktree since the baseline back to the project. */
  suspend fun sync(workspace: SafWorkspace): MirrorSyncResult = withContext(Dispatchers.IO) {
    val skipped = mutableListOf<String>()
    val local = scanLocal(skipped)
    val base = baseline.withoutExcluded(skipped.toSet())
    val changed = (base.keys + local.keys).filter { (local[it] ?: emptyFile) != (base[it] ?: emptyFile) }
    if (changed.isEmpty()) {
      pendingFile.delete()
      return@withContext MirrorSyncResult(MirrorSync.NoChanges, skipped = skipped)
    }
    pendingFile.createNewFile()
    val next = baseline.toMutableMap()
    var current: String? = null
    try {
      val saf = workspace.tree().toMutableMap()
      val partial = loadPartial()
      val conflicts = mutableListOf<String>()
      for (path in changed) {
        val entry = saf[path]
        val state = when {
          entry == null -> emptyFile
          entry.directory -> MirrorEntry(directory = true)
          else -> hashes.hash(workspace, entry)
        }
        val before = base[path] ?: emptyFile
        val ours = partial.any { it.tree == workspaceId && it.path == path && it.documentId == entry?.documentId }
        if (state != before && state != (local[path] ?: emptyFile) && !ours) conflicts.add(path)
      }
      // The project's side wins a conflict: the worktree takes its version back.
      for (path in conflicts.sortedBy { it.count { c -> c == '/' } }) {
        val entry = saf[path]
        val file = File(worktree, path)
        when {
          entry == null -> {
            file.deleteRecursively()
            next.remove(path)
          }
          entry.directory -> {
            if (!file.isDirectory) file.delete()
            file.mkdirs()
            next[path] = MirrorEntry(directory = true)
          }
          else -> {
            if (file.isDirectory) file.deleteRecursively()
            next[path] = copyIn(workspace, entry, file)
          }
        }
      }
      val apply = changed.filterNot { path -> conflicts.any { path == it || path.startsWith("$it/") } }
      val writer = SafTreeWriter(workspace, saf)
      // Removals first, deepest first; then directories and files, parents first.
      for (path in apply.filter { local[it] == null }.sortedByDescending { it.count { c -> c == '/' } }) {
        current = path
        writer.delete(path)
        next.remove(path)
      }
      for (path in apply.filter { local[it] != null }.sortedBy { it.count { c -> c == '/' } }) {
        current = path
        val target = local.getValue(path)
        if (target.directory) {
          writer.directory(path)
        } else {
          FileInputStream(File(worktree, path)).use { input ->
            writer.write(path, input) { created ->
              savePartial(loadPartial() + PartialCreate(workspaceId, path, created.documentId, target))
            }
          }
        }
        next[path] = target
      }
      current = null
      baseline = next
      save()
      partialFile.delete()
      pendingFile.delete()
      if (conflicts.isEmpty()) {
        MirrorSyncResult(MirrorSync.Ok, skipped = skipped)
      } else {
        MirrorSyncResult(MirrorSync.Conflict, path = conflicts.first(), skipped = skipped, conflicts = conflicts)
      }
    } catch (error: CancellationException) {
      baseline = next
      save()
      throw error
    } catch (error: Exception) {
      // What was written stays in the baseline; the rest waits for a retry.
      baseline = next
      save()
      MirrorSyncResult(MirrorSync.Failed, path = current, skipped = skipped)
    }
  }

  /** Copies a project file into the worktree and returns its entry. */
  private suspend fun copyIn(workspace: SafWorkspace, entry: WorkspaceEntry, local: File): MirrorEntry {
    local.parentFile?.mkdirs()
    if (local.isDirectory) local.deleteRecursively()
    val print = FileOutputStream(incoming).use { output -> workspace.stream(entry, output, null) }
    Files.move(incoming.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING)
    hashes.remember(entry, print.sha256)
    return MirrorEntry(size = print.size, sha256 = print.sha256)
  }

  /** Deletes what the worktree holds under [prefix] that the project does not. */
  private fun removeExtra(folder: File, prefix: String, keep: Set<String>) {
    for (child in folder.listFiles().orEmpty()) {
      val path = if (prefix.isEmpty()) child.name else "$prefix/${child.name}"
      val link = Files.isSymbolicLink(child.toPath())
      if (path !in keep) {
        if (link) child.delete() else child.deleteRecursively()
      } else if (!link && child.isDirectory) {
        removeExtra(child, path, keep)
      }
    }
  }

  /** The worktree's files and directories; links and special files go to [skipped]. */
  private fun scanLocal(skipped: MutableList<String>): Map<String, MirrorEntry> {
    val entries = linkedMapOf<String, MirrorEntry>()
    fun walk(folder: File, prefix: String) {
      for (child in folder.listFiles().orEmpty().sortedBy { it.name }) {
        val path = if (prefix.isEmpty()) child.name else "$prefix/${child.name}"
        val file = child.toPath()
        when {
          Files.isSymbolicLink(file) -> skipped.add(path)
          Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS) -> {
            entries[path] = MirrorEntry(directory = true)
            walk(child, path)
          }
          Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) -> entries[path] = child.fingerprint()
          else -> skipped.add(path)
        }
      }
    }
    walk(worktree, "")
    return entries
  }

  private fun load(): Map<String, MirrorEntry> =
    if (!baselineFile.exists()) emptyMap() else try {
      Json.decodeFromString(ManifestSerializer, baselineFile.readText())
    } catch (_: Exception) {
      emptyMap()
    }

  private fun save() {
    directory.mkdirs()
    baselineFile.writeText(Json.encodeToString(ManifestSerializer, baseline))
  }

  private fun loadPartial(): List<PartialCreate> =
    if (!partialFile.exists()) emptyList() else try {
      Json.decodeFromString(ListSerializer(PartialCreate.serializer()), partialFile.readText())
    } catch (_: Exception) {
      emptyList()
    }

  private fun savePartial(records: List<PartialCreate>) {
    partialFile.writeText(Json.encodeToString(ListSerializer(PartialCreate.serializer()), records))
  }

  private companion object {
    val ManifestSerializer = MapSerializer(String.serializer(), MirrorEntry.serializer())
  }
}
