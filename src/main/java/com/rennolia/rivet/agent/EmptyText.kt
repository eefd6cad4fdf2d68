/*
 * Suspending supplier that returns an empty string on every call and reads no input.
 */
package com.rennolia.rivet.agent

internal suspend fun emptyText(): String = ""
