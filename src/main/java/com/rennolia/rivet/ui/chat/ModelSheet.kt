package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.offeredReasoning
import com.rennolia.rivet.ui.provider.ProvidersViewModel
import com.rennolia.rivet.ui.provider.filterModels

/**
 * The combined provider + model picker. Providers are selected from the configured
 * list, and the models fetched for the provider being edited are browsed and
 * filtered locally on keystroke.
 *
 * [openedFor], when non-null, is opened for editing on a fresh open and its model
 * list fetched, so the sheet shows that provider's models right away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelSheet(
    providersViewModel: ProvidersViewModel,
    openedFor: String?,
    onDismiss: () -> Unit,
    onManageProviders: () -> Unit,
) {
    val list by providersViewModel.listState.collectAsState()
    val editor by providersViewModel.editorState.collectAsState()
    val config = editor.config
    // Captured once (first composition) so the load trigger below fires only on
    // the fresh open, not on later recompositions.
    val openedForId = remember { openedFor }
    // rememberSaveable keeps the filter text across configuration changes, while effortDirty uses
    // plain remember and resets to false when the sheet is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    // A reasoning-effort pick marks the config dirty so it can be saved.
    var effortDirty by remember { mutableStateOf(false) }

    // Load a provider for editing and fetch its models.
    fun load(id: String) {
        // Order matters: fetchModels is given no id, so startEdit runs first to choose which
        // provider it acts on.
        providersViewModel.startEdit(id)
        providersViewModel.fetchModels()
    }

    // Whether a dirty effort pick is worth saving: the config has an id and a model.
    fun needSave(): Boolean = effortDirty && config.id.isNotEmpty() && config.model.isNotBlank()

    // Make provider [id] active, reset the filter and effort state, then load it.
    fun activate(id: String) {
        providersViewModel.setActive(id)
        // Clears the filter and any unsaved effort flag, so neither carries over from the previous
        // provider.
        query = ""; effortDirty = false
        load(id)
    }

    // Row click: select that provider, saving a pending effort pick first if it
    // makes sense to.
    val selectProvider = { id: String ->
        if (needSave()) providersViewModel.save { activate(id) }
        else activate(id)
        Unit
    }
    // Persist a pending effort pick without activating anything; a no-op unless
    // there's a dirty pick worth saving.
    val saveOnly = {
        if (needSave()) providersViewModel.save { }
    }
    // Close: save any pending effort pick, then dismiss.
    val dismiss: () -> Unit = { saveOnly(); onDismiss() }

    // The key never changes after the first composition, so this runs once each time the sheet
    // enters composition.
    LaunchedEffect(openedForId) {
        if (openedForId != null) {
            load(openedForId)
        }
    }

    // A failed connection test is shown like a fetch error.
    val loadError = editor.fetchError ?: editor.test?.takeIf { !it.ok }?.message
    // Filter the already-fetched models on keystroke.
    val loaded = remember(config.model, query, editor.models) {
        // Recomputed only when the saved model, the query or the fetched list changes, not on
        // every recomposition.
        filterModels(editor.models, config.model, query)
    }
    val reasoningOptions = offeredReasoning(config)

    // Swipe-away and back use the same dismiss as the header, so a pending effort pick is saved on
    // every close path.
    ModalBottomSheet(onDismissRequest = dismiss) {
        LazyColumn(
            Modifier.fillMaxWidth().navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            item { DismissHeader(dismiss) }
            item { ProvidersSection() }
            items(list.configs) { cfg -> ConfigRow(cfg, selectProvider, list) }
            // The model and reasoning sections appear only while a provider is being edited,
            // meaning its config id is non-empty.
            if (config.id.isNotEmpty()) {
                item { ProviderHintRow() }
                when {
                    // Branch order sets priority: an in-flight fetch hides any earlier error, and
                    // an error hides a stale model list.
                    editor.fetching -> item { LoadingRow() }
                    loadError != null -> {
                        item { FetchErrorRow(loadError) }
                        item { RetryRow(providersViewModel) }
                    }
                    editor.models.isNotEmpty() -> {
                        item { SearchField(query) { query = it } }
                        // The search field stays visible when nothing matches, so the query can
                        // still be cleared.
                        if (loaded.models.isEmpty()) item { NoResults() }
                        else items(loaded.models) { m -> ModelOptionRow(m, config, providersViewModel, dismiss) }
                    }
                    else -> {
                        // Empty list: show the provider's saved model, if any, plus
                        // the empty-state row.
                        if (config.model.isNotBlank()) item { ModelIdRow(config) }
                        item { EmptyModels(providersViewModel) }
                    }
                }
                // Default reasoning effort for this provider, when there's a choice.
                if (reasoningOptions.size > 1) item {
                    // Only shown when there are at least two options, since one option offers no
                    // choice.
                    ReasoningOptions(reasoningOptions, config, providersViewModel) { effortDirty = true }
                }
            }
            // The footer saves a pending pick without dismissing the sheet or activating a
            // provider.
            item { FooterActions(saveOnly, onManageProviders) }
        }
    }
}

@Composable
internal fun ModelRow(info: ModelInfo, selected: Boolean, onClick: () -> Unit) {
    // Minimum row height; the selected row gets a filled, outlined rounded shape.
    val baseRow = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
    val rowWithShape = if (selected) {
        baseRow
            .background(
                color = MaterialTheme.colorScheme.surfaceContainer,
                shape = RoundedCornerShape(8.dp),
            )
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.32f),
                shape = RoundedCornerShape(8.dp),
            )
    } else {
        baseRow
    }
    // Padding is applied after clickable, so the 3dp vertical margin is part of the tap target.
    Row(
        rowWithShape
            .clickable(onClick = onClick)
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The radio button shares the row's handler, so tapping either one does the same thing.
        RadioButton(selected = selected, onClick = onClick)
        Column(
            Modifier
                .weight(1f)
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Single-line ellipsis on both texts keeps long labels and ids from growing the row
            // past its 52dp minimum.
            Text(
                text = info.label.displaySafeText(),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = info.id.displaySafeText(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // Row divider in a faint onBackground tint.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.18f),
    )
}
