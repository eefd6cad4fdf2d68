/*
 * Renders model rows for the model sheet's lazy list and marks a row selected when its id equals
 * the editor config's model. modelItemContent works by position in a list, while ModelOptionRow
 * takes one model directly.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.ui.provider.ProvidersViewModel

/**
 * The index must lie within items, or the list lookup throws.
 */
internal fun modelItemContent(
    items: List<ModelInfo>,
    editorConfig: ProviderConfig,
    providersViewModel: ProvidersViewModel,
    onDismiss: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val model = items[index]
        val onSelect =
            remember(providersViewModel, model, onDismiss) {
                {
                    // The model id is updated before onDismiss runs, so the sheet closes only
                    // after the change has been handed to the view model.
                    providersViewModel.updateModelId(model.id)
                    onDismiss()
                }
            }

        ModelRow(
            info = model,
            selected = editorConfig.model == model.id,
            onClick = onSelect,
        )
}

/** A listed model in the sheet: choosing it switches the provider to it, saves and closes. */
@Composable
internal fun LazyItemScope.ModelOptionRow(
    model: ModelInfo,
    editorConfig: ProviderConfig,
    providersViewModel: ProvidersViewModel,
    onDismiss: () -> Unit,
) {
    ModelRow(
        info = model,
        selected = editorConfig.model == model.id,
        onClick = remember(providersViewModel, onDismiss, model) {
            // Remembered on all three inputs, so the same action object is reused until one of
            // them changes.
            ModelSheetUpdateModelAction(providersViewModel, onDismiss, model)
        },
    )
}
