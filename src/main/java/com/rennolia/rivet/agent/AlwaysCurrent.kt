/*
 * Suspending check that reports true on every call and reads no input.
 */
package com.rennolia.rivet.agent

internal suspend fun alwaysCurrent(): Boolean = true
