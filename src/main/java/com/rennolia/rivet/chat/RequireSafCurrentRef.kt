/*
 * Turns the controller's requireSafCurrent into a no-argument suspend function reference.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.RuntimeController

internal fun bindRequireSafCurrent(controller: RuntimeController): suspend () -> Unit =
    controller::requireSafCurrent
