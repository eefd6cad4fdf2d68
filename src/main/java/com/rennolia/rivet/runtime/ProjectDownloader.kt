package com.rennolia.rivet.runtime

import com.rennolia.rivet.agent.AgentWorkspaceFailure
import com.rennolia.rivet.workspace.toHex
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches a URL for the download tool into a temporary file, hashing it on the way. */
class ProjectDownloader(private val client: OkHttpClient = OkHttpClient(), private val directory: File? = null) {
    /** The downloaded bytes; closing deletes the file. */
    class Downloaded(val file: File, val sha256: String, val size: Long) : Closeable {
        override fun close() {
            file.delete()
        }
    }

    /** Fails with invalid_url, download_failed, network_error, too_large (64 MiB) or hash_mismatch. */
    suspend fun download(url: String, expectedSha256: String?): Downloaded = withContext(Dispatchers.IO) {
        val target = url.toHttpUrlOrNull() ?: throw AgentWorkspaceFailure("invalid_url")
        val file = File.createTempFile("download", ".part", directory)
        try {
            val hash = MessageDigest.getInstance("SHA-256")
            var size = 0L
            client.newCall(Request.Builder().url(target).build()).execute().use { response ->
                if (!response.isSuccessful) throw AgentWorkspaceFailure("download_failed")
                file.outputStream().use { output ->
                    val input = response.body!!.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        if (size > 64L * 1024 * 1024) throw AgentWorkspaceFailure("too_large")
                        hash.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            val sha256 = toHex(hash.digest())
            if (expectedSha256 != null && !expectedSha256.equals(sha256, ignoreCase = true)) throw AgentWorkspaceFailure("hash_mismatch")
            Downloaded(file, sha256, size)
        } catch (failure: Exception) {
            file.delete()
            throw if (failure is IOException) AgentWorkspaceFailure("network_error") else failure
        }
    }
}
