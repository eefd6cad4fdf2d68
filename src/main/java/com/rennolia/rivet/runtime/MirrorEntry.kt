package com.rennolia.rivet.runtime

import kotlinx.serialization.Serializable

/** Baseline metadata for one staged file or directory. */
@Serializable
internal data class MirrorEntry(
    val directory: Boolean = false,
    val exists: Boolean = true,
    val size: Long? = null,
    val sha256: String? = null
)
