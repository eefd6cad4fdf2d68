/*
 * Declares the JSON schemas of the tools offered to the model. Each parameter is a name-to-schema
 * pair built by string() or integer(). The tool() function merges the required and optional pairs
 * into one properties object. Only the required names are listed under "required". The path and
 * expected_sha256 pairs are built once and reused by many tools. AgentToolExecutor later filters
 * this list by the runtime hooks it has, which keeps the order.
 */
package com.rennolia.rivet.agent

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The tools as offered to the model. Paths are relative to the project folder ("" is the folder). */
internal object AgentToolCatalog {
    /**
     * These shared pairs make every tool's path and expected_sha256 schema identical.
     */
    private val path = string("path")
    private val hash = string("expected_sha256")

    /**
     * The size limits in the descriptions (200 entries, 8 KiB) are text for the model; nothing in
     * this object enforces them.
     */
    val definitions: List<AgentToolDefinition> = listOf(
        tool("list_files", "List a folder (at most 200 entries).", optional = listOf(path)),
        tool("read_file", "Read 8 KiB of a text file from a byte offset; gives sha256, size and next_offset.", listOf(path), listOf(integer("offset"))),
        tool("search_files", "Find a literal text in file names and lines under a folder.", listOf(string("query")), listOf(path)),
        tool("write_file", "Write a whole file; replacing one needs expected_sha256 of its content.", listOf(path, string("content")), listOf(hash)),
        tool(
            "patch_file",
            "Replace texts in a file; each old_text must occur once, expected_sha256 must match.",
            listOf(
                path,
                hash,
                "edits" to buildJsonObject {
                    // The edits schema is written inline. Its item object declares old_text and
                    // new_text but has no required list of its own.
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "object")
                        putJsonObject("properties") {
                            // .second keeps only the schema object from the name-to-schema pair.
                            put("old_text", string("old_text").second)
                            put("new_text", string("new_text").second)
                        }
                    }
                },
            ),
        ),
        tool("create_file", "Create an empty file.", listOf(path)),
        tool("create_directory", "Create a folder.", listOf(path)),
        tool("move_path", "Move a file or folder into the folder destination.", listOf(path, string("destination"))),
        tool("rename_path", "Rename a file or folder in place.", listOf(path, string("new_name"))),
        tool("delete_path", "Delete a file or a folder with its contents.", listOf(path)),
        tool("download_file", "Download an http(s) URL into a file.", listOf(string("url"), path), listOf(string("sha256"), hash)),
        tool("run_command", "Run a shell command in the project; returns exit code and output.", listOf(string("command")), listOf(string("cwd"), integer("timeout_ms"))),
        tool("git_status", "Show git status."),
        tool("git_diff", "Show git diff, of one path if given.", optional = listOf(path)),
        tool("start_preview", "Serve a folder over HTTP here and give its URL.", optional = listOf(string("root"), string("entry"))),
        tool("list_processes", "List running operations and previews."),
        tool("stop_process", "Stop a running operation or preview.", listOf(string("process_id"))),
    )

    /**
     * Returns a Pair, so a parameter can be placed in a tool's required or optional list as is.
     */
    private fun string(name: String) = name to buildJsonObject { put("type", "string") }

    private fun integer(name: String) = name to buildJsonObject { put("type", "integer") }

    /**
     * Optional parameters appear in properties only, so the model may omit them.
     */
    private fun tool(name: String, description: String, required: List<Pair<String, JsonObject>> = emptyList(), optional: List<Pair<String, JsonObject>> = emptyList()) =
        AgentToolDefinition(
            name,
            description,
            buildJsonObject {
                put("type", "object")
                // Required parameters come first, then optional ones. A tool with neither, such as
                // git_status, gets an empty properties object.
                putJsonObject("properties") { (required + optional).forEach { (key, schema) -> put(key, schema) } }
                // Always present, even when empty, so every schema has a "required" array.
                putJsonArray("required") { required.forEach { add(it.first) } }
            },
        )
}
