package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.PreviewLaunch
import com.rennolia.rivet.runtime.RuntimeController
import com.rennolia.rivet.workspace.SafWorkspace

/**
 * projectName is read from UI state at call time; root and entry pass through in order.
 */
suspend fun ChatViewModel.launchPreview(controller: RuntimeController, workspace: SafWorkspace, boundWorkspaceId: String, root: String, entry: String): PreviewLaunch = controller.startPreview(
    workspace, boundWorkspaceId, _uiState.value.projectName, root, entry,
)
