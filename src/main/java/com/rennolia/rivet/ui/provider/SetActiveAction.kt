/*
 * Callback that hands its provider's id to the view model's setActive when invoked.
 */
package com.rennolia.rivet.ui.provider

import com.rennolia.rivet.provider.ProviderConfig

internal class SetActiveAction(
    private val viewModel: ProvidersViewModel,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        viewModel.setActive(provider.id)
    }
}
