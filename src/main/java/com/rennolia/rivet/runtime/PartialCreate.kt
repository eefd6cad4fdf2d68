/*
 * A serializable record tying a tree, path and document id to a target MirrorEntry.
 */
package com.rennolia.rivet.runtime

import kotlinx.serialization.Serializable

@Serializable
internal data class PartialCreate(
    val tree: String,
    val path: String,
    val documentId: String,
    val target: MirrorEntry
)
