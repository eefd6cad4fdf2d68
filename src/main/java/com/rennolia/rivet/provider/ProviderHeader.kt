/*
 * A serializable name and value pair, one header entry for a provider.
 */
package com.rennolia.rivet.provider

import kotlinx.serialization.Serializable

@Serializable
data class ProviderHeader(
    val name: String,
    val value: String,
)
