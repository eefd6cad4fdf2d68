/*
 * Suspends on the runtime controller and hands back its agent failure state string unchanged.
 */
package com.rennolia.rivet.chat

import com.rennolia.rivet.runtime.RuntimeController

internal suspend fun agentFailureStateOf(runtime: RuntimeController): String? = runtime.agentFailureState()
