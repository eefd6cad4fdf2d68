/*
 * Prepares a tool call while tracking which workspace paths it targets and reloading project
 * instructions for those paths. Without an executor, the call is prepared to fail with
 * workspace_unavailable. When a mutating call turns up instruction updates against the durable
 * history, it is replaced by a read-only call that returns the instructions-loaded error. The
 * model must then review the instructions before it retries.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentToolCall
import com.rennolia.rivet.agent.AgentToolEffect
import com.rennolia.rivet.agent.AgentToolExecutor
import com.rennolia.rivet.agent.PreparedAgentTool
import com.rennolia.rivet.agent.ProjectContext
import com.rennolia.rivet.agent.ProjectInstructionSet
import com.rennolia.rivet.agent.ProjectInstructions
import com.rennolia.rivet.workspace.WorkspacePath

import kotlin.jvm.internal.Ref

internal suspend fun ChatViewModel.prepareToolCall(
    call: AgentToolCall,
    executor: AgentToolExecutor?,
    project: ProjectInstructions?,
    observedPaths: LinkedHashMap<WorkspacePath, Boolean>,
    instructions: Ref.ObjectRef<ProjectInstructionSet?>,
    workspaceId: Ref.ObjectRef<String?>,
    durable: List<AgentMessage>,
): PreparedAgentTool {
    val preparedTool = executor?.prepare(call) ?: PreparedAgentTool(
        call,
        null,
        failure = "workspace_unavailable",
        execute = { workspaceUnavailableResult(call) },
    )
    if (project == null) return preparedTool
    // Removing and re-inserting each target moves it to the end of the map, so entries run from
    // oldest to newest. The eviction below then drops the paths that were touched least recently.
    // Root is skipped and never added here.
    for ((path, exact) in project.targets(call)) {
        if (path == WorkspacePath.ROOT) continue
        observedPaths.remove(path)
        observedPaths[path] = exact
    }
    // Keep at most 16 observed paths, evicting the oldest non-root entries first.
    while (observedPaths.size > 16) {
        val oldest = observedPaths.keys.firstOrNull { it != WorkspacePath.ROOT } ?: break
        observedPaths.remove(oldest)
    }
    val loaded = project.load(observedPaths)
    // The loaded set is written through the shared Ref so the caller sees it.
    instructions.element = loaded
    // The check is false when no workspace identity is known. It is true when the loaded set
    // yields non-empty updates against the durable messages.
    val changed = workspaceId.element != null &&
        ProjectContext.updates(durable, workspaceId.element, loaded).isNotEmpty()
    return when {
        changed && call.name in ChatViewModel.MUTATION_TOOLS -> PreparedAgentTool(
            call,
            null,
            effect = AgentToolEffect.ReadOnly,
            execute = { instructionsLoadedResult(call) },
        )
        else -> preparedTool
    }
}
