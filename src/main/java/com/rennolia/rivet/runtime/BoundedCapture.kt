package com.rennolia.rivet.runtime

import java.io.ByteArrayOutputStream

/**
 * Keeps the first [limit] bytes of a stream; anything past it is dropped and marks the capture
 * truncated. Safe to read while another thread appends.
 */
internal class BoundedCapture(private val limit: Int = DefaultLimit) {
    private val bytes = ByteArrayOutputStream()

    @Volatile
    var truncated: Boolean = false
        private set

    @Synchronized
    fun append(buffer: ByteArray, count: Int) {
        val room = limit - bytes.size()
        if (count > room) truncated = true
        if (room > 0) bytes.write(buffer, 0, minOf(room, count))
    }

    /** The captured bytes as UTF-8; a character cut at the limit is dropped. */
    @Synchronized
    fun text(): String {
        val raw = bytes.toByteArray()
        var end = raw.size
        if (truncated) {
            // Step back over a multi-byte character that the limit cut in two.
            var start = end
            while (start > 0 && raw[start - 1].toInt() and 0xc0 == 0x80) start--
            if (start > 0) {
                val lead = raw[start - 1].toInt() and 0xff
                val length = when {
                    lead >= 0xf0 -> 4
                    lead >= 0xe0 -> 3
                    lead >= 0xc0 -> 2
                    else -> 1
                }
                if (end - (start - 1) < length) end = start - 1
            }
        }
        return String(raw, 0, end, Charsets.UTF_8)
    }

    companion object {
        const val DefaultLimit = 64 * 1024
    }
}
