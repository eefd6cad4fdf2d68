/*
 * Callback that passes its provider's id, rather than the whole config, to the edit handler when
 * invoked.
 */
package com.rennolia.rivet.ui.provider

import com.rennolia.rivet.provider.ProviderConfig

internal class EditProviderAction(
    private val onEditProvider: (String) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        onEditProvider(provider.id)
    }
}
