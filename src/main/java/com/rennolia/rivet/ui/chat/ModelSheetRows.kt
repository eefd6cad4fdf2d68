/*
 * Row and heading composables for the model sheet, each meant to be called inside an item block of
 * a lazy list. The LazyItemScope receiver only limits where these functions can be called; none of
 * the bodies here uses it. The headings and the reasoning section share the private SheetHeading
 * style, so all sheet headings look alike. ReasoningOptions is the only function here that changes
 * state: a pick goes through ProvidersViewModel.updateConfig and only then calls the caller's
 * onPicked.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ReasoningLevel
import com.rennolia.rivet.ui.provider.ProvidersViewModel
import com.rennolia.rivet.ui.provider.labelRes

/** Heading over the configured providers. */
@Composable
internal fun LazyItemScope.ProvidersSection() {
    SheetHeading(stringResource(R.string.provider_section))
}

/** Heading over the models of the provider being edited. */
@Composable
internal fun LazyItemScope.ProviderHintRow() {
    SheetHeading(stringResource(R.string.provider_model_label))
}

/** Shown while the model list is being fetched. */
@Composable
internal fun LazyItemScope.LoadingRow() {
    // Spinner and label share a row, centred vertically, with 12 dp of vertical padding so the row
    // keeps some height while the list loads.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is kept to 20 dp with a thin stroke so it matches the height of the
        // bodySmall label beside it.
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(
            stringResource(R.string.provider_fetch_models),
            modifier = Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The search matched no model. */
@Composable
internal fun LazyItemScope.NoResults() {
    Text(
        stringResource(R.string.provider_models_no_match),
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The saved model when no list was fetched: shown as the selected row. */
@Composable
internal fun LazyItemScope.ModelIdRow(config: ProviderConfig) {
    // A muted caption sits above the row so the user can tell this is the stored value and not an
    // entry from a fetched list.
    Text(
        stringResource(R.string.provider_model_current),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The row is built from the raw config.model, with displayModelName giving the label, so a
    // "models/..." id shows without its prefix. The onClick is empty, so tapping this row does
    // nothing.
    ModelRow(info = ModelInfo(config.model, displayModelName(config.model)), selected = true, onClick = {})
}

/** The provider's default reasoning level; a pick updates the edited config and calls [onPicked]. */
@Composable
internal fun LazyItemScope.ReasoningOptions(
    options: List<ReasoningLevel>,
    config: ProviderConfig,
    providersViewModel: ProvidersViewModel,
    onPicked: () -> Unit,
) {
    SheetHeading(stringResource(R.string.provider_reasoning_label))
    // Each level becomes one row. The row is selected when config.reasoning equals that level, so
    // exactly one row shows as picked when the config holds one of the offered options.
    options.forEach { level ->
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .selectable(
                    selected = config.reasoning == level,
                    role = Role.RadioButton,
                    onClick = {
                        providersViewModel.updateConfig { it.copy(reasoning = level) }
                        onPicked()
                    },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the radio button does not take clicks itself. The selectable row
            // handles the tap and reports the RadioButton role for accessibility.
            RadioButton(selected = config.reasoning == level, onClick = null)
            Text(stringResource(level.labelRes()), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Shared heading style for the sheet: primary colour with extra space above, so each section
 * stands apart from the rows before it.
 */
@Composable
private fun SheetHeading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}
