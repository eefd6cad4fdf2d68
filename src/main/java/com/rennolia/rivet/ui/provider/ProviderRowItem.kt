package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rennolia.rivet.provider.ProviderConfig

/** List item for the active provider; activating it again does nothing. */
internal fun providerRowItem(
    active: ProviderConfig,
    onEditProvider: (String) -> Unit,
    deleteTarget: MutableState<ProviderConfig?>,
): @Composable LazyItemScope.() -> Unit = {
    ProviderRow(
        active,
        true,
        {},
        { onEditProvider(active.id) },
        { deleteTarget.value = active },
    )
}
