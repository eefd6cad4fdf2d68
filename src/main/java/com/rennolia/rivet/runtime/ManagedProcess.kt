package com.rennolia.rivet.runtime

/** What kind of work a managed process does. */
enum class ManagedProcessKind { Command, Preview }

/** Where a managed process stands; exited processes leave the list. */
enum class ManagedProcessStatus { Running, Stopping }

/** A command or preview that Rivet started for a project and can stop. */
data class ManagedProcess(
    val id: String,
    val kind: ManagedProcessKind,
    val projectName: String,
    val status: ManagedProcessStatus,
    val url: String?,
    val workspaceId: String,
)
