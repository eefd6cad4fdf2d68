/*
 * Streams the whole file once, feeding every byte to SHA-256 while copying only the bytes inside
 * the requested window, then decodes that window as strict UTF-8 after trimming characters split
 * at either edge. The cleanup lambda given to signalled closes whatever stream openStream holds.
 * The result carries the text, the hash, the total file length, the adjusted byte range and the
 * modification time.
 */
package com.rennolia.rivet.workspace

import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Reads up to [maxBytes] bytes of text starting at [offset] while hashing every byte
 * of the opened file.
 */
internal suspend fun SafWorkspace.readTextRegion(
    offset: Long,
    maxBytes: Int,
    path: WorkspacePath,
): SafWorkspace.TextRegion {
    // Offset must be non-negative and maxBytes between 1 and 1 MiB, or require throws
    // IllegalArgumentException.
    require(offset >= 0 && maxBytes in 1..1_048_576)
    val entry = resolve(path)
    if (entry.directory) fail(WorkspaceFailure.Reason.NOT_FILE)
    if (WorkspaceText.isBinaryMime(entry.mimeType, entry.path.name)) fail(WorkspaceFailure.Reason.BINARY)

    // Captured here so that the loop inside signalled checks the caller's coroutine for
    // cancellation.
    val context = coroutineContext
    // Holds the open stream so that cancellation can close it while a read is blocked.
    val openStream = AtomicReference<ParcelFileDescriptor.AutoCloseInputStream?>(null)

    return signalled({ openStream.getAndSet(null)?.close() }) { signal ->
        val pfd = resolver.openFileDescriptor(uri(entry.documentId), "r", signal)
            ?: fail(WorkspaceFailure.Reason.PROVIDER)
        ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
            openStream.set(input)
            val hash = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            val out = ByteArrayOutputStream(minOf(maxBytes, 8 * 1024))
            var positionInFile = 0L

            // Reading continues past the window so that the hash and positionInFile always cover
            // the entire file.
            while (true) {
                context.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                val chunkStart = positionInFile
                hash.update(buffer, 0, read)
                positionInFile += read.toLong()
                if (positionInFile > offset && out.size() < maxBytes) {
                    // Example: with offset 70000 and maxBytes 10, the second 65536-byte chunk
                    // starts at 65536, so from is 70000 and to is 70010, and 10 bytes are copied
                    // from buffer index 4464.
                    val from = maxOf(offset, chunkStart)
                    val to = minOf(chunkStart + read.toLong(), offset + maxBytes)
                    if (to > from) {
                        out.write(buffer, (from - chunkStart).toInt(), (to - from).toInt())
                    }
                }
            }
            val raw = out.toByteArray()
            if (WorkspaceText.isBinaryText(raw)) fail(WorkspaceFailure.Reason.BINARY)
            var start = 0
            // Skip continuation bytes of a character cut off at the start of the region.
            while (start < raw.size && raw[start].toInt() and 0xc0 == 0x80) start += 1
            var end = raw.size
            var text: String? = null
            // Drop up to four trailing bytes to repair a character cut off at the end.
            repeat(4) {
                if (text == null && end > start) {
                    text = try {
                        Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(raw, start, end - start))
                            .toString()
                    } catch (_: CharacterCodingException) {
                        end -= 1
                        null
                    }
                }
            }
            if (text == null) {
                // Bytes that still fail after four tries are treated as binary, while an empty
                // window becomes an empty string.
                if (end != start) fail(WorkspaceFailure.Reason.BINARY)
                text = ""
            }
            // An offset past the end clamps to the file length, so for a 100-byte file and offset
            // 500 the range is 100 to 100.
            val returnedOffset = minOf(offset, positionInFile) + start
            SafWorkspace.TextRegion(
                text,
                toHex(hash.digest()),
                positionInFile,
                returnedOffset,
                returnedOffset + (end - start),
                entry.modifiedTime,
            )
        }
    }
}
