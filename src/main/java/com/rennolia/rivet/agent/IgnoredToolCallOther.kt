/*
 * Private suspending tool-call handler that ignores its call and always yields null.
 */
package com.rennolia.rivet.agent

private suspend fun ignoredToolCallOther(call: AgentToolCall): Any? = null
