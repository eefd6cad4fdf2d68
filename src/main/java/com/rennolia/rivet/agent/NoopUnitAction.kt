/*
 * Shared suspend lambda that does nothing and returns Unit.
 */
package com.rennolia.rivet.agent

internal val noopUnitAction: suspend () -> Unit = {}
