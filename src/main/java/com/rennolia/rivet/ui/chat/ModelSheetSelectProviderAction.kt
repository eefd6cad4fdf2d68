/*
 * Adapts a provider config to a no-argument click action that passes the config's id to
 * selectProvider.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.provider.ProviderConfig

class ModelSheetSelectProviderAction(
    private val selectProvider: (String) -> Unit,
    private val config: ProviderConfig,
) : () -> Unit {
    override fun invoke() = selectProvider(config.id)
}
