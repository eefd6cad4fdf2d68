/*
 * Suspending tool-call handler that ignores the call and always yields null.
 */
package com.rennolia.rivet.agent

internal suspend fun ignoredToolCall(call: AgentToolCall): Any? = null
