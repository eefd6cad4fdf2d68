package com.rennolia.rivet.runtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The commands and previews running for the app's projects.
 *
 * Construction: `ManagedProcesses(maxPreviews = 4)`, but the app uses the one instance
 * [ManagedProcesses.shared]: RuntimeController registers into it, ChatViewModel and the agent
 * tools read it and ProcessListScreen shows it.
 */
class ManagedProcesses(private val maxPreviews: Int = 4) {
    private val stops = ConcurrentHashMap<String, (String) -> Unit>()
    private val nextId = AtomicInteger()
    private val _processes = MutableStateFlow<List<ManagedProcess>>(emptyList())

    /** Every running or stopping process, oldest first. */
    val processes: StateFlow<List<ManagedProcess>> = _processes.asStateFlow()

    /** The processes of the workspace with [identity]; none when it is null. */
    fun activeForWorkspace(identity: String?): List<ManagedProcess> =
        if (identity == null) emptyList() else _processes.value.filter { it.workspaceId == identity }

    /**
     * Stops [processId], if it belongs to the workspace with [identity] (any workspace when
     * null); false when there is no such process.
     */
    fun stop(processId: String, identity: String? = null): Boolean {
        val process = _processes.value.firstOrNull { it.id == processId } ?: return false
        if (identity != null && process.workspaceId != identity) return false
        val stop = stops[processId] ?: return false
        _processes.update { list ->
            list.map { if (it.id == processId) it.copy(status = ManagedProcessStatus.Stopping) else it }
        }
        stop(processId)
        return true
    }

    /** True while fewer than the allowed number of previews run. */
    fun canStartPreview(): Boolean =
        _processes.value.count { it.kind == ManagedProcessKind.Preview } < maxPreviews

    /** Adds a running process; [stop] is called with its id when the user or agent stops it. */
    internal fun register(
        kind: ManagedProcessKind,
        projectName: String,
        workspaceId: String,
        url: String?,
        stop: (String) -> Unit,
    ): ManagedProcess {
        val prefix = if (kind == ManagedProcessKind.Preview) "preview" else "command"
        val process = ManagedProcess(
            id = "$prefix-${nextId.incrementAndGet()}",
            kind = kind,
            projectName = projectName,
            status = ManagedProcessStatus.Running,
            url = url,
            workspaceId = workspaceId,
        )
        stops[process.id] = stop
        _processes.update { it + process }
        return process
    }

    /** Removes a process that has ended. */
    internal fun finished(processId: String) {
        stops.remove(processId)
        _processes.update { list -> list.filterNot { it.id == processId } }
    }

    companion object {
        /** The app's one process list. */
        val shared: ManagedProcesses = ManagedProcesses()
    }
}
