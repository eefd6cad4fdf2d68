package com.rennolia.rivet.workspace

/** Searches from [startPath] using this workspace's directory listings and file reads. */
internal suspend fun SafWorkspace.search(query: String, startPath: WorkspacePath, limits: SearchLimits): SearchReport = searchWorkspace(
    query,
    resolve(startPath),
    limits,
    { parent, limit -> io { children(parent, limit, true) } },
    { file, max -> io { read(file, max) } },
)
