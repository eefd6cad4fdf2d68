package com.rennolia.rivet.agent

import kotlinx.serialization.Serializable

/** One project instruction file: its path, its content and its order. */
@Serializable
data class ProjectInstructionFile(
    val path: String,
    val content: String,
    val order: Int,
)
