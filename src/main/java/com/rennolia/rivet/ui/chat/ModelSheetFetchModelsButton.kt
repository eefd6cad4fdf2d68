/*
 * Offers a single button that asks the providers view model to fetch models. RetryRow and
 * EmptyModels draw the same button, and each keeps one remembered holder per view model.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.rennolia.rivet.R
import com.rennolia.rivet.ui.provider.ProvidersViewModel

class ModelSheetFetchModelsButton(
    private val providersViewModel: ProvidersViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The method reference is bound to the view model the holder was built with, so each click
        // calls fetchModels on that instance.
        TextButton(onClick = providersViewModel::fetchModels) {
            Text(stringResource(R.string.provider_fetch_models))
        }
    }
}

/** Fetch again after a failure. */
@Composable
internal fun LazyItemScope.RetryRow(providersViewModel: ProvidersViewModel) {
    with(remember(providersViewModel) { ModelSheetFetchModelsButton(providersViewModel) }) { Content() }
}

/** No models listed yet: offers the fetch. */
@Composable
internal fun LazyItemScope.EmptyModels(providersViewModel: ProvidersViewModel) {
    with(remember(providersViewModel) { ModelSheetFetchModelsButton(providersViewModel) }) { Content() }
}
