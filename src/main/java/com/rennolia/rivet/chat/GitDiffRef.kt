/*
 * Turns the controller's gitDiff into a suspend (String) -> RepositoryDiff reference.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.RepositoryDiff
import com.rennolia.rivet.runtime.RuntimeController

internal fun bindGitDiff(controller: RuntimeController): suspend (String) -> RepositoryDiff =
    controller::gitDiff
