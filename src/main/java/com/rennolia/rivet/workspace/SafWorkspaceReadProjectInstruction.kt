/*
 * Reads the resolved document's bytes, capped at maxBytes, and decodes them as text.
 */
package com.rennolia.rivet.workspace

internal suspend fun SafWorkspace.readProjectInstruction(
    path: WorkspacePath,
    maxBytes: Int,
): String {
    // Allowed limits run from 1 byte to 1 MiB inclusive.
    require(maxBytes in 1..1_048_576)
    val entry = resolve(path)
    return WorkspaceText.decode(
        read(
            entry = entry,
            maximumBytes = maxBytes,
        ),
    )
}
