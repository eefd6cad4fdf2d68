/*
 * Whether a capacity figure came from provider metadata or is unknown.
 */
package com.rennolia.rivet.agent

enum class CapacitySource {
    ProviderMetadata,
    Unknown,
}
