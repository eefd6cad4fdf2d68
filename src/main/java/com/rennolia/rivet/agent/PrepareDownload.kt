/*
 * Downloads the URL through the given client, passing contentHash, streams the downloaded file
 * into the workspace at target with overwriteHash, and returns the written path, hash, size and
 * whether the file was newly created.
 */
package com.rennolia.rivet.agent

import com.rennolia.rivet.runtime.ProjectDownloader

import java.io.FileInputStream

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AgentToolExecutor.prepareDownload(
    call: AgentToolCall,
    client: ProjectDownloader,
    args: AgentToolExecutor.DownloadArgs,
    contentHash: String?,
    target: String,
    overwriteHash: String?
): AgentToolResult = execute(call) {
    requireSafCurrent()
    client.download(args.url, contentHash).use { downloaded ->
        requireSafCurrent()
        val snapshot = FileInputStream(downloaded.file).use { input ->
            workspace.writeDownloaded(target, input, overwriteHash)
        }
        // If what the workspace wrote differs in hash or size from what was downloaded, the call
        // fails with conflict.
        if (snapshot.sha256 != downloaded.sha256 || snapshot.size != downloaded.size) {
            throw AgentWorkspaceFailure("conflict")
        }
        val value = buildJsonObject {
            put("path", snapshot.path)
            put("sha256", snapshot.sha256)
            put("size", snapshot.size)
            // created is true only when no overwriteHash was given.
            put("created", overwriteHash == null)
        }
        success(
            call = call,
            value = value,
            summary = "Downloaded  ${snapshot.path}"
        )
    }
}
