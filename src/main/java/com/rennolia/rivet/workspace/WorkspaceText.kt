package com.rennolia.rivet.workspace

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Tells text from binary content and decodes text strictly as UTF-8. */
object WorkspaceText {
    private val binaryExtensions = setOf(
        "png", "jpg", "jpeg", "gif", "webp", "ico", "bmp", "pdf", "zip", "gz", "tgz", "jar", "aar",
        "apk", "class", "so", "o", "a", "dex", "exe", "dll", "bin", "mp3", "mp4", "wav", "ogg",
        "ttf", "otf", "woff", "woff2", "7z", "rar",
    )

    /** True for media and archive types; an unknown type (octet-stream) is judged by content. */
    fun isBinaryMime(mimeType: String?, name: String): Boolean {
        val mime = mimeType.orEmpty().lowercase()
        if (mime.startsWith("text/") || mime == "image/svg+xml") return false
        if (listOf("image/", "audio/", "video/", "font/").any { mime.startsWith(it) }) return true
        if (mime in setOf("application/pdf", "application/zip", "application/gzip", "application/java-archive")) return true
        return name.substringAfterLast('.', "").lowercase() in binaryExtensions
    }

    /** A NUL byte in the first 8 KiB marks binary content. */
    fun isBinaryText(bytes: ByteArray): Boolean = bytes.take(8 * 1024).any { it == 0.toByte() }

    /** Decodes UTF-8 (a leading BOM dropped); binary or malformed bytes fail with BINARY. */
    fun decode(bytes: ByteArray): String {
        if (isBinaryText(bytes)) throw WorkspaceFailure(WorkspaceFailure.Reason.BINARY)
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            throw WorkspaceFailure(WorkspaceFailure.Reason.BINARY)
        }
        return text.removePrefix("\uFEFF")
    }
}
