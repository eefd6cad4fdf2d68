package com.rennolia.rivet.agent

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The definitions of the agent's tools, as offered to the model. */
internal object AgentToolCatalog {
    private const val PATH = "Path relative to the project folder; \"\" is the folder itself."

    val definitions: List<AgentToolDefinition> = listOf(
        tool("list_files", "List a folder of the project (at most 200 entries).", optional = listOf(string("path", PATH))),
        tool(
            "read_file",
            "Read up to 8 KiB of a text file from a byte offset. The result gives the file's sha256, its size and next_offset while more remains.",
            listOf(string("path", PATH)),
            listOf(integer("offset", "Byte offset to start at; 0 by default.")),
        ),
        tool(
            "search_files",
            "Search file names and file lines under a folder for a literal text.",
            listOf(string("query", "Text to find (1 to 256 characters).")),
            listOf(string("path", PATH)),
        ),
        tool(
            "write_file",
            "Write a whole text file. A new file needs no hash and its folders are created; replacing a file needs expected_sha256 of its current content.",
            listOf(string("path", PATH), string("content", "The complete new content.")),
            listOf(string("expected_sha256", "sha256 of the file being replaced, from read_file.")),
        ),
        tool(
            "patch_file",
            "Replace text in a file. Each old_text must occur exactly once; expected_sha256 must match the file's current content.",
            listOf(
                string("path", PATH),
                string("expected_sha256", "sha256 of the file's current content, from read_file."),
                "edits" to buildJsonObject {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("old_text") { put("type", "string") }
                            putJsonObject("new_text") { put("type", "string") }
                        }
                        putJsonArray("required") {
                            add("old_text")
                            add("new_text")
                        }
                    }
                },
            ),
        ),
        tool("create_file", "Create an empty file (and its folders).", listOf(string("path", PATH))),
        tool("create_directory", "Create a folder (and the folders above it).", listOf(string("path", PATH))),
        tool(
            "move_path",
            "Move a file or folder into another folder, keeping its name.",
            listOf(string("path", PATH), string("destination", "The folder to move into. $PATH")),
        ),
        tool(
            "rename_path",
            "Rename a file or folder in place.",
            listOf(string("path", PATH), string("new_name", "The new name, without any '/'.")),
        ),
        tool("delete_path", "Delete a file, or a folder with everything in it.", listOf(string("path", PATH))),
        tool(
            "download_file",
            "Download an http(s) URL into a project file. Replacing a file needs expected_sha256 of its current content.",
            listOf(string("url", "The URL to fetch."), string("path", PATH)),
            listOf(
                string("sha256", "Expected sha256 of the downloaded content, if known."),
                string("expected_sha256", "sha256 of the file being replaced."),
            ),
        ),
        tool(
            "run_command",
            "Run a shell command in a copy of the project; its file changes are synced back. Returns exit code and output.",
            listOf(string("command", "The shell command.")),
            listOf(string("cwd", "Working folder. $PATH"), integer("timeout_ms", "Time limit in milliseconds (default 120000).")),
        ),
        tool("git_status", "Show the git status of the project."),
        tool("git_diff", "Show the git diff of the project or of one path.", optional = listOf(string("path", PATH))),
        tool(
            "start_preview",
            "Serve a folder of the project over HTTP on this device and return its URL.",
            optional = listOf(string("root", "Folder to serve. $PATH"), string("entry", "Page to open, relative to root; index.html by default.")),
        ),
        tool("list_processes", "List the project's running operations and previews."),
        tool("stop_process", "Stop a running operation or preview.", listOf(string("process_id", "Its process_id from list_processes."))),
    )

    private fun string(name: String, description: String) = name to buildJsonObject {
        put("type", "string")
        put("description", description)
    }

    private fun integer(name: String, description: String) = name to buildJsonObject {
        put("type", "integer")
        put("description", description)
    }

    private fun tool(
        name: String,
        description: String,
        required: List<Pair<String, JsonObject>> = emptyList(),
        optional: List<Pair<String, JsonObject>> = emptyList(),
    ) = AgentToolDefinition(
        name,
        description,
        buildJsonObject {
            put("type", "object")
            putJsonObject("properties") { (required + optional).forEach { (key, schema) -> put(key, schema) } }
            putJsonArray("required") { required.forEach { add(it.first) } }
        },
    )
}
