package com.rennolia.rivet.runtime

/** `git status` of the project; repository is false when the project is not a git repository. */
data class RepositoryStatus(
    val repository: Boolean,
    val branch: String?,
    val changes: List<RepositoryChange>,
)

/** One changed path with its two-letter porcelain status, such as " M" or "??". */
data class RepositoryChange(val path: String, val status: String)
