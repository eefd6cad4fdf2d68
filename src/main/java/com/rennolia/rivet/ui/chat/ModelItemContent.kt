package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.ui.provider.ProvidersViewModel

/**
 * Draws one model row, marked active when editorConfig.model equals the model id.
 */
private class ModelItemContent(
    private val items: List<ModelInfo>,
    private val editorConfig: ProviderConfig,
    private val providersViewModel: ProvidersViewModel,
    private val onDismiss: () -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val model = items[index]
        // The model id is updated before onDismiss runs; the lambda is remembered per view model,
        // model and dismiss callback.
        val onSelect =
            remember(providersViewModel, model, onDismiss) {
                {
                    providersViewModel.updateModelId(model.id)
                    onDismiss()
                }
            }

        ModelRow(
            model = model,
            isActive = editorConfig.model == model.id,
            onSelect = onSelect,
        )
    }
}
