/*
 * Resolves the path, then streams that document into output, returning the fingerprint from
 * stream.
 */
package com.rennolia.rivet.workspace

import java.io.OutputStream

internal suspend fun SafWorkspace.copyFileTo(
    path: WorkspacePath,
    maxBytes: Long?,
    output: OutputStream,
): SafWorkspace.BinaryFingerprint {
    // A null maxBytes passes this check; a negative one throws IllegalArgumentException.
    require(maxBytes == null || maxBytes >= 0)
    val entry = resolve(path)
    return stream(entry = entry, output = output, maximumBytes = maxBytes)
}
