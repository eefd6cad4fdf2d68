/*
 * Pairs a worktree directory with a flag saying whether it is dirty.
 */
package com.rennolia.rivet.runtime

import java.io.File

data class MirrorReady(val worktree: File, val dirty: Boolean)
