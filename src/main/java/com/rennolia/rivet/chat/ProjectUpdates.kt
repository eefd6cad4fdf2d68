/*
 * Reloads project instructions for the observed paths and stores them in the shared Ref. It then
 * returns the context updates they produce for the given messages.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.ProjectContext
import com.rennolia.rivet.agent.ProjectInstructionSet
import com.rennolia.rivet.agent.ProjectInstructions
import com.rennolia.rivet.workspace.WorkspacePath

import kotlin.jvm.internal.Ref

internal suspend fun ChatViewModel.projectUpdates(
    messages: List<AgentMessage>,
    project: ProjectInstructions?,
    workspaceId: Ref.ObjectRef<String?>,
    instructions: Ref.ObjectRef<ProjectInstructionSet?>,
    observedPaths: LinkedHashMap<WorkspacePath, Boolean>,
) = when {
    // With no project or no workspace identity, it returns nothing and leaves the stored
    // instructions untouched.
    project == null || workspaceId.element == null -> emptyList()
    else -> {
        val loaded = project.load(observedPaths)
        instructions.element = loaded
        ProjectContext.updates(
            messages,
            workspaceId.element,
            loaded,
        )
    }
}
