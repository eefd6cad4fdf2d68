/*
 * Four possible sync outcomes: no changes, success, conflict, or failure.
 */
package com.rennolia.rivet.runtime

enum class MirrorSync { NoChanges, Ok, Conflict, Failed }
