package com.rennolia.rivet.runtime

/**
 * `git diff` of the project, or of [path] alone; repository is false when the project is not a
 * git repository.
 */
data class RepositoryDiff(
    val path: String?,
    val text: String,
    val repository: Boolean,
)
