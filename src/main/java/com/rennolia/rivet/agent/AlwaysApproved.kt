package com.rennolia.rivet.agent

/**
 * Takes no input and yields true on every call.
 */
private suspend fun alwaysApproved(): Boolean = true
