/*
 * Five states a project binding can be in, from loading to mismatch.
 */
package com.rennolia.rivet.chat

enum class ProjectBindingState { Loading, None, Matched, AccessLost, Mismatch }
