/*
 * Serializable checkpoint record holding a directory flag, a size defaulting to zero and an
 * optional SHA-256 string.
 */
package com.rennolia.rivet.runtime

import kotlinx.serialization.Serializable

@Serializable
internal data class CheckpointEntry(
    val directory: Boolean,
    val size: Long = 0,
    val sha256: String? = null,
)
