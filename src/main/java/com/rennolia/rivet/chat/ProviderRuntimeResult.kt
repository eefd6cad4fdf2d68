package com.rennolia.rivet.chat

import com.rennolia.rivet.provider.ProviderConfig

/** What a turn can use to reach the active provider, or why it can't. */
sealed interface ProviderRuntimeResult {
    /** The active config with the key (or ChatGPT access token) to send with it. */
    data class Ready(val config: ProviderConfig, val apiKey: String) : ProviderRuntimeResult

    /** No provider is set up or active. */
    data object NoProvider : ProviderRuntimeResult

    /** The active provider has no API key stored. */
    data class MissingKey(val config: ProviderConfig) : ProviderRuntimeResult

    /** The ChatGPT plan provider has no usable sign-in. */
    data class SignInRequired(val config: ProviderConfig) : ProviderRuntimeResult
}
