package com.rennolia.rivet.runtime

import com.rennolia.rivet.workspace.SafWorkspace
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A finished turn's changes that Undo can revert: the paths it changed in the project. */
data class TurnCheckpoint(
    val id: String,
    val workspaceId: String,
    val files: List<String>,
    val createdAt: Long,
)

/**
 * The project's state before a turn's first change and after its latest one; before keeps the
 * content of every file in the blob store.
 */
@Serializable
internal data class CheckpointRecord(
    val id: String,
    val workspaceId: String,
    val createdAt: Long,
    val before: Map<String, CheckpointEntry>,
    val after: Map<String, CheckpointEntry>? = null,
    val finished: Boolean = false,
) {
    /** Paths whose state differs between before and after, parents first. */
    fun changed(): List<String> {
        val end = after ?: return emptyList()
        return (before.keys + end.keys).filter { before[it] != end[it] }.sortedBy { it.count { c -> c == '/' } }
    }

    fun summary(): TurnCheckpoint = TurnCheckpoint(id, workspaceId, changed(), createdAt)
}

/**
 * Checkpoint records, one JSON file each, and the file contents they refer to, stored once per
 * SHA-256.
 */
internal class CheckpointStore(private val directory: File, private val hashes: ContentHashes) {
    private val records = File(directory, "records")
    private val blobs = File(directory, "blobs")
    private val json = Json { ignoreUnknownKeys = true }

    /** The project's entries, each file's content kept in the blob store. */
    suspend fun manifest(workspace: SafWorkspace): Map<String, CheckpointEntry> = withContext(Dispatchers.IO) {
        blobs.mkdirs()
        val entries = linkedMapOf<String, CheckpointEntry>()
        for ((path, entry) in workspace.tree()) {
            if (entry.directory) {
                entries[path] = CheckpointEntry(directory = true)
                continue
            }
            val known = hashes.of(entry)
            if (known != null && blob(known).exists()) {
                entries[path] = CheckpointEntry(false, entry.size ?: 0L, known)
                continue
            }
            val incoming = File(blobs, "incoming")
            val print = FileOutputStream(incoming).use { output -> workspace.stream(entry, output, null) }
            val target = blob(print.sha256)
            if (target.exists()) incoming.delete() else incoming.renameTo(target)
            hashes.remember(entry, print.sha256)
            entries[path] = CheckpointEntry(false, print.size, print.sha256)
        }
        entries
    }

    /**
     * Starts a record from the state [before] the turn's first change and drops the workspace's
     * unfinished ones; returns its id.
     */
    fun begin(workspaceId: String, before: Map<String, CheckpointEntry>): String {
        all().filter { !it.finished && it.workspaceId == workspaceId }.forEach { remove(it.id) }
        val record = CheckpointRecord(UUID.randomUUID().toString(), workspaceId, System.currentTimeMillis(), before)
        save(record)
        return record.id
    }

    fun record(id: String): CheckpointRecord? {
        val file = File(records, "$id.json")
        if (!file.exists()) return null
        return try {
            json.decodeFromString(CheckpointRecord.serializer(), file.readText())
        } catch (_: Exception) {
            null
        }
    }

    fun save(record: CheckpointRecord) {
        records.mkdirs()
        File(records, "${record.id}.json").writeText(json.encodeToString(CheckpointRecord.serializer(), record))
    }

    fun remove(id: String) {
        File(records, "$id.json").delete()
    }

    /** The newest finished record of [workspaceId]. */
    fun latest(workspaceId: String): CheckpointRecord? = all()
        .filter { it.finished && it.workspaceId == workspaceId }
        .maxByOrNull { it.createdAt }

    /** Keeps [keep] as the workspace's only finished record. */
    fun replaceFinished(keep: CheckpointRecord) {
        all().filter { it.finished && it.workspaceId == keep.workspaceId && it.id != keep.id }.forEach { remove(it.id) }
        save(keep)
    }

    /** The stored content with [sha256]. */
    fun blob(sha256: String): File = File(blobs, sha256)

    /** Deletes contents no record refers to. */
    fun prune() {
        val used = all().flatMap { it.before.values + it.after?.values.orEmpty() }.mapNotNull { it.sha256 }.toSet()
        blobs.listFiles().orEmpty().filter { it.name !in used && it.name != "incoming" }.forEach { it.delete() }
    }

    private fun all(): List<CheckpointRecord> = records.listFiles().orEmpty()
        .filter { it.name.endsWith(".json") }
        .mapNotNull { record(it.name.removeSuffix(".json")) }
}

/** SHA-256 of [bytes] as lower-case hex. */
internal fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

/** Lower-case hex of a byte array. */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }
