package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.rennolia.rivet.provider.ProviderConfig

/**
 * Renders one provider row for a lazy list; the index must be within items, or the lookup throws.
 */
internal class ProviderItemContent(
    private val items: List<ProviderConfig>,
    private val viewModel: ProvidersViewModel,
    private val onEditProvider: (ProviderConfig) -> Unit,
    private val deleteTarget: MutableState<ProviderConfig?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val provider = items[index]
        ProviderRow(
            provider = provider,
            isSelected = false,
            onSelect = remember(viewModel, provider) { ProviderSelectAction(viewModel, provider) },
            onEdit = remember(onEditProvider, provider) { EditProviderAction(onEditProvider, provider) },
            onDelete = remember(provider) { RequestDeleteAction(provider, deleteTarget) },
        )
    }
}
