/*
 * Turns the controller's gitStatus into a no-argument suspend reference that returns a
 * RepositoryStatus.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.RepositoryStatus
import com.rennolia.rivet.runtime.RuntimeController

internal fun bindGitStatus(controller: RuntimeController): suspend () -> RepositoryStatus =
    controller::gitStatus
