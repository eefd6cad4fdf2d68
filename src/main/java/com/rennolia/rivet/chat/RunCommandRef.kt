package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.RuntimeCommandResult
import com.rennolia.rivet.runtime.RuntimeController

/** Bind the controller's command runner as a callable ref. */
internal fun bindRunCommand(controller: RuntimeController): suspend (String, String, Long) -> RuntimeCommandResult =
    controller::runCommand
