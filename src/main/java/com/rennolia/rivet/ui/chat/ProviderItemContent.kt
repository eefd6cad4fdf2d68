/*
 * Draws one provider row for the model sheet: a radio button, the provider's name and its model
 * name, then a divider. ConfigRow wraps its single config in a one-element list and builds the row
 * with providerItemContent. The active provider is the one whose id equals activeId in the shared
 * sheet state. It shows as selected and ignores clicks. Tapping any other row hands that config
 * and selectProvider to ModelSheetSelectProviderAction and invokes the result.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.rennolia.rivet.provider.ProviderConfig

/**
 * isActive reads listState.value during composition, so a new activeId recomposes the row through
 * the State without rebuilding this lambda.
 */
private fun providerItemContent(
    items: List<ProviderConfig>,
    selectProvider: (ProviderConfig) -> Unit,
    listState: State<ModelSheetState>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val provider = items[index]
        val isActive = provider.id == listState.value.activeId
        // Keyed on selectProvider and provider, so the click lambda stays the same object across
        // recompositions until either changes.
        val onSelect = remember(selectProvider, provider) { { selectProvider(provider) } }
        // The active row is not clickable; only inactive rows select on click.
        val rowMod =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .then(if (isActive) Modifier else Modifier.clickable(onClick = onSelect))
        Row(modifier = rowMod, verticalAlignment = Alignment.CenterVertically) {
            // With a null onClick the radio button has no click handling of its own, so the active
            // radio ignores taps just as its row does.
            RadioButton(
                selected = isActive,
                onClick = if (isActive) null else onSelect,
            )
            // The weight gives the text column whatever width the radio button leaves.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(
                    text = displaySafeText(provider.name),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line shows the provider's model through displayModelName, cut to one
                // line with an ellipsis.
                Text(
                    text = displaySafeText(displayModelName(provider.model)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.18f),
        )
}

/** One provider of the sheet's list; choosing it hands its id to [selectProvider]. */
@Composable
internal fun LazyItemScope.ConfigRow(config: ProviderConfig, selectProvider: (String) -> Unit, list: ModelSheetState) {
    // This single State follows the latest list. The content remembered below is not keyed on
    // list, yet it still sees the current activeId.
    val listState = rememberUpdatedState(list)
    val content = remember(config, selectProvider) {
        // The wrapper lambda captures selectProvider. Because both selectProvider and config are
        // remember keys, the content is rebuilt when either one changes.
        providerItemContent(listOf(config), { ModelSheetSelectProviderAction(selectProvider, it)() }, listState)
    }
    // 0 is the only valid index into the one-element list.
    content(this, 0)
}
