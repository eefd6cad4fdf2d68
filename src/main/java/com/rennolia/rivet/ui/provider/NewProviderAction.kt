package com.rennolia.rivet.ui.provider

import com.rennolia.rivet.provider.ProviderType

/**
 * Click handler that asks for a new provider of [providerType].
 */
internal class NewProviderAction(
    private val onNewProvider: (ProviderType) -> Unit,
    private val providerType: ProviderType,
) : () -> Unit {
    override fun invoke() {
        onNewProvider(providerType)
    }
}
