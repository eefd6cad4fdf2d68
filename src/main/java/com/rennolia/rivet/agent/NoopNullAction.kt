/*
 * Shared suspend lambda that does nothing and returns null.
 */
package com.rennolia.rivet.agent

internal val noopNullAction: suspend () -> Nothing? = { null }
