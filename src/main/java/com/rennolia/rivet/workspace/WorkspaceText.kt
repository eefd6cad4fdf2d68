package com.rennolia.rivet.workspace

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Tells text from binary content and decodes text strictly as UTF-8. */
object WorkspaceText {
    private val binaryExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "pdf", "zip", "gz", "jar", "apk", "class", "so", "exe", "mp3", "mp4", "ttf", "woff2")

    /** Media, archives and the like; an unknown type (octet-stream) is judged by its content. */
    fun isBinaryMime(mimeType: String?, name: String): Boolean {
        val mime = mimeType.orEmpty()
        if (mime.startsWith("text/") || mime == "image/svg+xml") return false
        return listOf("image/", "audio/", "video/", "font/", "application/pdf", "application/zip").any { mime.startsWith(it) } ||
            name.substringAfterLast('.', "").lowercase() in binaryExtensions
    }

    /** A NUL byte in the first 8 KiB marks binary content. */
    fun isBinaryText(bytes: ByteArray): Boolean = bytes.take(8 * 1024).any { it == 0.toByte() }

    /** Strict UTF-8 without a leading BOM; binary or malformed bytes fail with BINARY. */
    fun decode(bytes: ByteArray): String {
        if (isBinaryText(bytes)) throw WorkspaceFailure(WorkspaceFailure.Reason.BINARY)
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
                .removePrefix("\uFEFF")
        } catch (_: CharacterCodingException) {
            throw WorkspaceFailure(WorkspaceFailure.Reason.BINARY)
        }
    }
}
