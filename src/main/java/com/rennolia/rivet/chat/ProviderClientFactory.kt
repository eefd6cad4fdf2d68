package com.rennolia.rivet.chat

import com.rennolia.rivet.provider.ProviderClient
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.providerClient

/**
 * Builds the provider client for a stored config and its API key by delegating to `providerClient`.
 */
internal object ProviderClientFactory : (ProviderConfig, String) -> ProviderClient {
    /**
     * As a function-typed object, it can be passed wherever a config-and-key client builder is
     * expected.
     */
    override fun invoke(config: ProviderConfig, apiKey: String): ProviderClient =
        providerClient(config, apiKey)
}
