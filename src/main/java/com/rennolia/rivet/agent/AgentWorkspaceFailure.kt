/*
 * An exception whose code string also becomes its message, such as "unsupported".
 */
package com.rennolia.rivet.agent

class AgentWorkspaceFailure(val code: String) : Exception(code)
