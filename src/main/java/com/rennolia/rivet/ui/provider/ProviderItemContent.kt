/*
 * Supplies the per-row content for a lazy list of saved providers: the returned lambda reads
 * items[index] and shows it in a ProviderRow whose isActive is always false.
 */
package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.rennolia.rivet.provider.ProviderConfig

/**
 * Each callback is remembered so that recomposition reuses it. The delete action is keyed on
 * provider alone and is given the shared deleteTarget state.
 */
internal fun providerItemContent(
    items: List<ProviderConfig>,
    viewModel: ProvidersViewModel,
    onEditProvider: (String) -> Unit,
    deleteTarget: MutableState<ProviderConfig?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val provider = items[index]
        ProviderRow(
            config = provider,
            isActive = false,
            onClick = remember(viewModel, provider) { SetActiveAction(viewModel, provider) },
            onEdit = remember(onEditProvider, provider) { EditProviderAction(onEditProvider, provider) },
            onDelete = remember(provider) { DeleteProviderAction(provider, deleteTarget) },
        )
}
