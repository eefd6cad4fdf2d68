/*
 * Walks a workspace breadth-first from a start entry, matching the query against each entry's path
 * and against every line of each readable file. Directories wait in a queue and are expanded
 * through the caller's list callback. File contents arrive through the read callback. Counters for
 * entries, files and bytes are checked against the limits before each step, and any cutoff sets
 * the limited flag. A visited set keyed by documentId keeps each entry from being counted or
 * queued twice.
 */
package com.rennolia.rivet.workspace

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun searchWorkspace(
    query: String,
    start: WorkspaceEntry,
    limits: SearchLimits,
    list: suspend (WorkspaceEntry, Int) -> List<WorkspaceEntry>,
    read: suspend (WorkspaceEntry, Int) -> ByteArray
): SearchReport {
    // The query must be 1 to 256 characters long, or an IllegalArgumentException is thrown.
    require(query.isNotEmpty() && query.length <= 256)
    val hits = mutableListOf<SearchHit>()
    val pending = ArrayDeque<WorkspaceEntry>()
    pending.add(start)
    val visited = mutableSetOf<String>()
    // Marking a start directory up front stops a listing that returns it from queueing it again.
    if (start.directory) visited.add(start.documentId)
    var filesRead = 0
    var bytesRead = 0L
    var entriesVisited = 0
    var unreadable = 0
    var stopped = false
    directoryWalk@ while (pending.isNotEmpty()) {
        coroutineContext.ensureActive()
        if (entriesVisited >= limits.maxEntries) {
            stopped = true
            break
        }
        val current = pending.removeFirst()
        val entries = if (current.directory) {
            try {
                // The listing is asked for no more than the remaining entry budget, and sorting by
                // ORDER fixes the order of hits.
                list(current, limits.maxEntries - entriesVisited).sortedWith(WorkspaceEntry.ORDER)
            } catch (e: WorkspaceFailure) {
                unreadable += 1
                // A failed listing uses up the whole entry budget, so the walk ends and the report
                // is limited.
                entriesVisited = limits.maxEntries
                stopped = true
                break@directoryWalk
            }
        } else {
            listOf(current)
        }
        for (entry in entries) {
            coroutineContext.ensureActive()
            if (entriesVisited >= limits.maxEntries || hits.size >= limits.maxResults) {
                stopped = true
                break@directoryWalk
            }
            entriesVisited += 1
            // Duplicates still count toward entriesVisited because the increment comes first.
            if (!visited.add(entry.documentId)) continue
            if (entry.path.value.contains(query)) {
                hits.add(
                    SearchHit(
                        path = entry.path,
                        line = null,
                        preview = entry.path.value.take(240),
                        directory = entry.directory
                    )
                )
            }
            if (hits.size >= limits.maxResults) {
                stopped = true
                break@directoryWalk
            }
            if (entry.directory) {
                pending.add(entry)
                continue
            }
            // One byte of maxBytes is always held back, so reading stops once bytesRead reaches
            // maxBytes - 1.
            if (filesRead >= limits.maxFiles || bytesRead >= limits.maxBytes - 1L) {
                stopped = true
                break@directoryWalk
            }
            filesRead += 1
            // For example, perFileBytes 4096, maxBytes 10000 and bytesRead 9000 give min(4096,
            // 999) = 999.
            val requested = minOf(
                limits.perFileBytes.toLong(),
                limits.maxBytes - bytesRead - 1L
            ).toInt()
            val knownSize = entry.size
            // An oversized file is skipped unread and marks the report limited, but the walk goes
            // on.
            if (knownSize != null && knownSize > requested) {
                unreadable += 1
                stopped = true
                continue
            }
            try {
                val bytes = read(entry, requested)
                bytesRead += bytes.size.toLong()
                // An over-long result is already charged to bytesRead before the walk stops.
                if (bytes.size > requested) {
                    stopped = true
                    break@directoryWalk
                }
                WorkspaceText.decode(bytes).lineSequence().forEachIndexed { index, line ->
                    coroutineContext.ensureActive()
                    if (hits.size < limits.maxResults) {
                        val column = line.indexOf(query)
                        if (column >= 0) {
                            // The preview starts up to 60 characters before the match and is
                            // capped at 240 characters, and line numbers are 1-based.
                            val previewStart = maxOf(0, column - 60)
                            hits.add(
                                SearchHit(
                                    path = entry.path,
                                    line = index + 1,
                                    preview = line.substring(previewStart)
                                        .take(240),
                                    directory = false
                                )
                            )
                        }
                    }
                }
                if (hits.size >= limits.maxResults) {
                    stopped = true
                    break@directoryWalk
                }
            } catch (e: WorkspaceFailure) {
                // Failed reads other than binary content are still charged against the byte budget.
                if (e.reason != WorkspaceFailure.Reason.BINARY) {
                    // A requested size of 999 charges 1000 bytes.
                    bytesRead += (requested + 1).toLong()
                }
                // TOO_LARGE only flags the report, and scanning continues with the next entry.
                if (e.reason == WorkspaceFailure.Reason.TOO_LARGE) {
                    stopped = true
                }
                unreadable += 1
            }
        }
    }
    // An exhausted entry budget also sets limited, even when no explicit stop occurred.
    return SearchReport(
        hits = hits,
        filesScanned = filesRead,
        bytesScanned = bytesRead,
        entriesVisited = entriesVisited,
        skipped = unreadable,
        limited = stopped || entriesVisited >= limits.maxEntries
    )
}
