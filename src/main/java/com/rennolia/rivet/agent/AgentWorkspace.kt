/*
 * Declares the file operations an agent can run against a workspace: listing, stat, reading,
 * searching, writing, patching, creating, moving, renaming and deleting paths. Write and patch
 * take an expected content hash, while move, rename and delete take WorkspaceStructuralStamp
 * values, the type observeStructural returns. Only readRegion and writeDownloaded have default
 * bodies.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.workspace.WorkspaceStructuralStamp
import java.io.InputStream
import kotlin.math.min

interface AgentWorkspace {
    suspend fun list(path: String): List<AgentWorkspaceEntry>

    suspend fun stat(path: String): AgentWorkspaceEntry

    suspend fun read(path: String): AgentFileSnapshot

    suspend fun readRegion(path: String, offset: Long, maxBytes: Int): AgentFileRegion {
        // The whole file is read and re-encoded as UTF-8, so offsets count bytes of that encoding
        // and sha256 hashes the full file, not the region.
        val snapshot = read(path)
        val bytes = snapshot.text.toByteArray(Charsets.UTF_8)
        var start = offset.coerceAtMost(bytes.size.toLong()).toInt()
        // Skips UTF-8 continuation bytes (10xxxxxx) so the region never starts mid-character.
        while (start < bytes.size && (bytes[start].toInt() and 0b1100_0000) == 0b1000_0000) start++
        var end = min(start + maxBytes, bytes.size)
        // Backs off so the last character is not split: for "aé" (61 C3 A9) with offset 0 and
        // maxBytes 2, end drops from 2 to 1, giving "a".
        while (end > start && end < bytes.size && (bytes[end].toInt() and 0b1100_0000) == 0b1000_0000) end--
        if (end < start) end = start
        return AgentFileRegion(
            path = path,
            text = String(bytes.copyOfRange(start, end), Charsets.UTF_8),
            sha256 = snapshot.sha256,
            totalBytes = bytes.size.toLong(),
            startOffset = start,
            endOffset = end,
        )
    }

    suspend fun observeStructural(path: String, recursive: Boolean): WorkspaceStructuralStamp

    suspend fun search(path: String, query: String): AgentSearchReport

    suspend fun write(path: String, content: String, expectedHash: String?): AgentFileSnapshot

    /**
     * Implementations without streaming support inherit this default, which always fails with code
     * "unsupported".
     */
    suspend fun writeDownloaded(
        path: String,
        input: InputStream,
        expectedExistingHash: String?,
    ): AgentFileSnapshot = throw AgentWorkspaceFailure("unsupported")

    suspend fun patch(
        path: String,
        expectedHash: String,
        edits: List<AgentTextEdit>,
    ): AgentFileSnapshot

    suspend fun createFile(path: String): AgentCreatedFile

    suspend fun createDirectory(path: String): AgentWorkspaceEntry

    suspend fun move(
        path: String,
        destination: String,
        approvedSource: WorkspaceStructuralStamp,
        approvedDestination: WorkspaceStructuralStamp,
    ): AgentWorkspaceEntry

    suspend fun rename(
        path: String,
        newName: String,
        approved: WorkspaceStructuralStamp,
    ): AgentWorkspaceEntry

    suspend fun delete(path: String, approved: WorkspaceStructuralStamp)
}
