/*
 * Adapts SafWorkspace to the agent's workspace interface: each method turns its text path into a
 * WorkspacePath, resolves it to an entry and maps the result to the agent's plain types. File
 * writes are guarded by content hashes, so a file is replaced only while its current SHA-256 still
 * matches the hash the caller read, and patch reads, edits in memory and writes back through that
 * same check. Move, rename and delete first take a fresh observeStructural stamp and require it to
 * equal the one recorded at approval, failing with CHANGED otherwise. Failures surface as
 * WorkspaceFailure reasons or AgentWorkspaceFailure codes.
 */
package com.rennolia.rivet.agent

import android.provider.DocumentsContract.Document
import com.rennolia.rivet.workspace.SafWorkspace
import com.rennolia.rivet.workspace.SearchLimits
import com.rennolia.rivet.workspace.WorkspaceEntry
import com.rennolia.rivet.workspace.WorkspaceFailure
import com.rennolia.rivet.workspace.WorkspaceFailure.Reason
import com.rennolia.rivet.workspace.WorkspacePath
import com.rennolia.rivet.workspace.WorkspaceStructuralStamp
import com.rennolia.rivet.workspace.createChild
import com.rennolia.rivet.workspace.deleteEntry
import com.rennolia.rivet.workspace.moveEntry
import com.rennolia.rivet.workspace.readTextRegion
import com.rennolia.rivet.workspace.renameDocumentEntry
import com.rennolia.rivet.workspace.search
import com.rennolia.rivet.workspace.sha256
import com.rennolia.rivet.workspace.toHex
import java.io.InputStream
import java.io.OutputStream

/** The agent's view of the chosen SAF project: paths as text, failures as codes. */
class SafAgentWorkspace(val saf: SafWorkspace) : AgentWorkspace {
    override suspend fun list(path: String): List<AgentWorkspaceEntry> =
        // One more than the tool shows, so it can tell that the listing was limited.
        saf.children(saf.resolve(WorkspacePath.of(path)), 201, true).sortedWith(WorkspaceEntry.ORDER).map(::agentEntry)

    override suspend fun stat(path: String): AgentWorkspaceEntry = agentEntry(saf.resolve(WorkspacePath.of(path)))

    override suspend fun read(path: String): AgentFileSnapshot {
        // At most 1 MiB (1024 * 1024) is passed to readText as its limit; the snapshot reports the
        // resolved entry's path rather than the string the caller passed.
        val text = saf.readText(saf.resolve(WorkspacePath.of(path)), 1024 * 1024)
        return AgentFileSnapshot(text.path.value, text.text, text.sha256, text.size)
    }

    override suspend fun readRegion(path: String, offset: Long, maxBytes: Int): AgentFileRegion {
        val region = saf.readTextRegion(offset, maxBytes, WorkspacePath.of(path))
        // Unlike read, the region keeps the caller's path string as given; the start and end
        // offsets are narrowed from Long to Int.
        return AgentFileRegion(path, region.text, region.sha256, region.size, region.start.toInt(), region.end.toInt())
    }

    /** A file's state is its size and time; a folder's, when [recursive], a digest of all below it. */
    override suspend fun observeStructural(path: String, recursive: Boolean): WorkspaceStructuralStamp {
        val target = WorkspacePath.of(path)
        val entry = saf.resolve(target)
        // The root has no parent to resolve. For any other path the parent's document id goes into
        // the stamp, so moving an entry to another folder changes the stamp even when its own
        // document id does not.
        val parentId = if (target == WorkspacePath.ROOT) "" else saf.resolve(target.parent()).documentId
        // A file's state is its size and time joined by a colon, e.g. 120 bytes at time 5000 gives
        // "120:5000". A non-recursive folder gets null, so files added or removed inside it leave
        // its stamp unchanged.
        val state = when {
            !entry.directory -> "${entry.size}:${entry.modifiedTime}"
            recursive -> subtreeDigest(entry)
            else -> null
        }
        return WorkspaceStructuralStamp(entry.documentId, parentId, entry.directory, state, recursive)
    }

    override suspend fun search(path: String, query: String): AgentSearchReport {
        // Queries must be 1 to 256 characters long; anything else fails before any file is
        // scanned.
        if (query.isEmpty() || query.length > 256) throw AgentWorkspaceFailure("invalid_query")
        val report = saf.search(query, WorkspacePath.of(path), SearchLimits())
        return AgentSearchReport(report.hits, report.filesScanned, report.bytesScanned, report.skipped, report.limited)
    }

    /**
     * The content is encoded as UTF-8 bytes. writeDownloaded returns an empty text, so the written
     * content is copied back into the snapshot here.
     */
    override suspend fun write(path: String, content: String, expectedHash: String?): AgentFileSnapshot =
        writeDownloaded(path, content.byteInputStream(), expectedHash).copy(text = content)

    /** Creates a missing file (no hash given) or replaces the one whose content [expectedExistingHash] names. */
    override suspend fun writeDownloaded(path: String, input: InputStream, expectedExistingHash: String?): AgentFileSnapshot {
        val target = WorkspacePath.of(path)
        val existing = saf.find(target)
        // Cases in order: a missing file with a hash means the caller expected a file, giving
        // NOT_FOUND; a missing file without a hash is created; a folder gives NOT_FILE; an
        // existing file with no hash gives EXISTS rather than being overwritten blindly; a hash
        // that differs from the current content gives CONFLICT.
        val entry = when {
            existing == null && expectedExistingHash != null -> throw WorkspaceFailure(Reason.NOT_FOUND)
            existing == null -> create(target, FILE_MIME)
            existing.directory -> throw WorkspaceFailure(Reason.NOT_FILE)
            expectedExistingHash == null -> throw WorkspaceFailure(Reason.EXISTS)
            // Hashes the whole current file by streaming it into NULL_SINK, so no bytes are kept
            // in memory.
            saf.stream(existing, NULL_SINK, null).sha256 != expectedExistingHash -> throw WorkspaceFailure(Reason.CONFLICT)
            else -> existing
        }
        val written = saf.writeBytes(entry, input)
        return AgentFileSnapshot(entry.path.value, "", written.sha256, written.size)
    }

    /** Applies every edit to the text the hash names; each old text must occur exactly once. */
    override suspend fun patch(path: String, expectedHash: String, edits: List<AgentTextEdit>): AgentFileSnapshot {
        // read applies its 1 MiB limit, so patching works only on files that read can load.
        val current = read(path)
        if (current.sha256 != expectedHash) throw WorkspaceFailure(Reason.CONFLICT)
        // Edits apply in list order, each to the text the earlier ones produced. Example: on "x =
        // 1; y = 2", the edit "1" to "3" gives "x = 3; y = 2", and a following edit of "3" would
        // then match the new text.
        val text = edits.fold(current.text) { text, edit ->
            val at = text.indexOf(edit.oldText)
            if (edit.oldText.isEmpty() || at < 0) throw AgentWorkspaceFailure("edit_not_found")
            // Searching again from at + 1 also catches overlapping matches: in "aaa" the text "aa"
            // is found at 0 and again at 1, so the edit is ambiguous.
            if (text.indexOf(edit.oldText, at + 1) >= 0) throw AgentWorkspaceFailure("edit_ambiguous")
            text.replaceRange(at, at + edit.oldText.length, edit.newText)
        }
        // The original hash goes back to write, so a change to the file between the read and the
        // write fails with CONFLICT instead of being overwritten.
        return write(path, text, expectedHash)
    }

    override suspend fun createFile(path: String): AgentCreatedFile {
        val created = create(WorkspacePath.of(path), FILE_MIME)
        return try {
            // If the new file can't be read back, it still exists and the failure's code is
            // returned in place of its hash and size.
            val fingerprint = saf.stream(created, NULL_SINK, null)
            AgentCreatedFile(created.path.value, fingerprint.sha256, fingerprint.size, null)
        } catch (failure: WorkspaceFailure) {
            AgentCreatedFile(created.path.value, null, null, failure.reason.code)
        }
    }

    override suspend fun createDirectory(path: String): AgentWorkspaceEntry = agentEntry(create(WorkspacePath.of(path), Document.MIME_TYPE_DIR))

    /** Moves [path] into the folder [destination]; both must be as they were when approved. */
    override suspend fun move(
        path: String,
        destination: String,
        approvedSource: WorkspaceStructuralStamp,
        approvedDestination: WorkspaceStructuralStamp,
    ): AgentWorkspaceEntry {
        // The source stamp is checked before the destination's; either mismatch stops the move
        // before anything changes.
        val source = changeable(path, approvedSource)
        requireStamp(destination, approvedDestination)
        val target = saf.resolve(WorkspacePath.of(destination))
        if (!target.directory) throw WorkspaceFailure(Reason.NOT_DIRECTORY)
        // A same-named entry among the destination's children (listed up to 5000) fails with
        // EXISTS before the move starts.
        if (saf.children(target, 5000).any { it.path.name == source.name }) throw WorkspaceFailure(Reason.EXISTS)
        return agentEntry(saf.moveEntry(saf.resolve(source), saf.resolve(source.parent()), target))
    }

    override suspend fun rename(path: String, newName: String, approved: WorkspaceStructuralStamp): AgentWorkspaceEntry {
        // The new name must be one plain segment: WorkspacePath.of must leave it unchanged and it
        // may contain no slash.
        if (WorkspacePath.of(newName).value != newName || '/' in newName) throw WorkspaceFailure(Reason.INVALID_PATH)
        val source = changeable(path, approved)
        val parent = saf.resolve(source.parent())
        if (saf.children(parent, 5000).any { it.path.name == newName }) throw WorkspaceFailure(Reason.EXISTS)
        return agentEntry(saf.renameDocumentEntry(saf.resolve(source), newName, parent))
    }

    override suspend fun delete(path: String, approved: WorkspaceStructuralStamp) {
        val target = changeable(path, approved)
        saf.deleteEntry(saf.resolve(target), target)
    }

    /** Creates [target] in its folder (made as needed); a taken name fails with EXISTS. */
    private suspend fun create(target: WorkspacePath, mime: String): WorkspaceEntry {
        if (target == WorkspacePath.ROOT) throw WorkspaceFailure(Reason.INVALID_PATH)
        if (saf.find(target) != null) throw WorkspaceFailure(Reason.EXISTS)
        val parent = saf.directories(target.parent())
        if (!parent.capabilities.create) throw WorkspaceFailure(Reason.UNSUPPORTED)
        return saf.createChild(parent, mime, target)
    }

    /** [path] as a non-root path still matching its approved stamp, else CHANGED. */
    private suspend fun changeable(path: String, approved: WorkspaceStructuralStamp): WorkspacePath {
        // The root can't be moved, renamed or deleted.
        if (WorkspacePath.of(path) == WorkspacePath.ROOT) throw WorkspaceFailure(Reason.INVALID_PATH)
        requireStamp(path, approved)
        return WorkspacePath.of(path)
    }

    private suspend fun requireStamp(path: String, approved: WorkspaceStructuralStamp) {
        // The fresh stamp is taken with the approval's recursive flag, so a folder approved with a
        // subtree digest is compared against a new digest.
        if (observeStructural(path, approved.recursive) != approved) throw WorkspaceFailure(Reason.CHANGED)
    }

    /**
     * Walks the folder breadth-first, listing each folder's children in WorkspaceEntry.ORDER so an
     * unchanged tree always yields the same lines. Each descendant adds "id|size|time", and the
     * walk fails with TOO_LARGE past 5000 entries. The result is the count, a colon and the hex
     * SHA-256 of the lines, e.g. "3:" followed by the digest for a folder with three entries. The
     * folder itself is not included.
     */
    private suspend fun subtreeDigest(directory: WorkspaceEntry): String {
        val lines = StringBuilder()
        val pending = ArrayDeque(listOf(directory))
        var seen = 0
        while (pending.isNotEmpty()) {
            for (child in saf.children(pending.removeFirst(), 5000).sortedWith(WorkspaceEntry.ORDER)) {
                if (++seen > 5000) throw WorkspaceFailure(Reason.TOO_LARGE)
                lines.append("${child.documentId}|${child.size}|${child.modifiedTime}\n")
                if (child.directory) pending.add(child)
            }
        }
        return "$seen:" + toHex(sha256(lines.toString().toByteArray()))
    }

    private fun agentEntry(entry: WorkspaceEntry) = AgentWorkspaceEntry(entry.path.value, entry.directory, entry.size)

    private companion object {
        const val FILE_MIME = "application/octet-stream"

        /** Discards what a hash-only read copies. */
        val NULL_SINK = object : OutputStream() {
            // Both write overloads do nothing; overriding the array form skips OutputStream's
            // default loop of one write(Int) call per byte.
            override fun write(b: Int) = Unit

            override fun write(b: ByteArray, off: Int, len: Int) = Unit
        }
    }
}
