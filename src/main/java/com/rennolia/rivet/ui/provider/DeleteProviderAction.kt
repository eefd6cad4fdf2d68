/*
 * Callback that stores its provider as the pending delete target in shared Compose state.
 */
package com.rennolia.rivet.ui.provider

import androidx.compose.runtime.MutableState

import com.rennolia.rivet.provider.ProviderConfig

internal class DeleteProviderAction(
    private val provider: ProviderConfig,
    private val deleteTarget: MutableState<ProviderConfig?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier pending target.
        deleteTarget.value = provider
    }
}
