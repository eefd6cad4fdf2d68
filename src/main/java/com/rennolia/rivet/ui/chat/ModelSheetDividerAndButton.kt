/*
 * Draws the model sheet's footer as a lazy-list item: a faint divider, then a full-width button
 * that commits the pending pick before running the manage-providers callback. FooterActions keeps
 * one holder per pair of callbacks and renders its Content in the item scope.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R

class ModelSheetDividerAndButton(
    private val commitPending: () -> Unit,
    private val onManageProviders: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        HorizontalDivider(
            modifier = Modifier.padding(top = 16.dp),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.24f),
        )
        TextButton(
            onClick = {
                commitPending()
                onManageProviders()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        ) {
            Text(stringResource(R.string.manage_providers))
        }
    }
}

/** The footer: divider and Manage providers, after committing a pending pick. */
@Composable
internal fun LazyItemScope.FooterActions(commitPending: () -> Unit, onManageProviders: () -> Unit) {
    // remember is keyed on both callbacks, so a new holder is built only when either lambda
    // changes; otherwise the same holder is reused across recompositions.
    with(remember(commitPending, onManageProviders) { ModelSheetDividerAndButton(commitPending, onManageProviders) }) {
        Content()
    }
}
