/*
 * The full-screen editor for the provider that ProvidersViewModel holds in editorState. Most
 * fields write straight into the edited config through updateConfig or other view-model calls on
 * each change, so the config grows as the user types. Headers and token limits are an exception:
 * their text is kept in saveable local state and parsed on each edit, so input that does not parse
 * yet is not lost. Fetching models fills state.models, which the search query filters with
 * filterModels. Save, Test, Fetch and Delete are view-model calls. Save and Delete are also handed
 * onClose so they can end editing.
 */
package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.provider.ModelTokenSettings
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderHeader
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.provider.offeredReasoning
import com.rennolia.rivet.ui.RivetOutlinedButton
import com.rennolia.rivet.ui.chat.displaySafeText
import com.rennolia.rivet.ui.chat.modelItemContent

/**
 * The editor of the provider open in [viewModel]: name, base URL, API key (or the ChatGPT sign-in
 * for the plan), model with Fetch models, reasoning, headers and token limits; Test, Save, Cancel
 * and, for a stored provider, Delete. Save, Cancel and Delete end in [onClose].
 */
@Composable
fun ProviderEditor(viewModel: ProvidersViewModel, onClose: () -> Unit) {
    // The delegate reads the StateFlow value, so any change to the editor state recomposes the
    // whole editor.
    val state by viewModel.editorState.collectAsState()
    val config = state.config
    // An empty id means no provider is open. Nothing is drawn, and the remembered state below is
    // not created.
    if (config.id.isEmpty()) return
    // confirmDelete uses plain remember, so an open delete dialog does not survive rotation.
    // showKey is saveable but not keyed, so the key stays visible or hidden when another provider
    // is opened.
    var confirmDelete by remember { mutableStateOf(false) }
    var showKey by rememberSaveable { mutableStateOf(false) }
    // Keyed on config.id, so each provider opens with an empty search.
    var query by rememberSaveable(config.id) { mutableStateOf("") }
    // Text copies of the parsed fields, so a half-typed header or number is not dropped.
    var headersText by rememberSaveable(config.id) { mutableStateOf(formatHeaders(config.headers)) }
    // Token settings are stored per model id. A model with no entry reads as ModelTokenSettings()
    // defaults.
    val tokens = config.modelTokenSettings[config.model] ?: ModelTokenSettings()
    // Keyed on both the provider id and the model, so picking another model reloads both fields
    // from that model's own settings. For example, a model with a 128000 window shows "128000",
    // and one with no manual value shows an empty field.
    var contextText by rememberSaveable(config.id, config.model) {
        mutableStateOf(tokens.manualContextWindowTokens?.toString().orEmpty())
    }
    var maxOutputText by rememberSaveable(config.id, config.model) {
        mutableStateOf(tokens.manualMaxOutputTokens?.toString().orEmpty())
    }

    // Confirming closes the dialog, asks the view model to delete by id, then leaves the editor
    // through onClose.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.provider_delete_confirm)) },
            text = { Text(config.name.displaySafeText()) },
            confirmButton = {
                RivetOutlinedButton(onClick = {
                    confirmDelete = false
                    viewModel.delete(config.id)
                    onClose()
                }) { Text(stringResource(R.string.provider_delete_action)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    // Recomputed only when the fetched list, the selected model or the query changes. filterModels
    // places the selected model first among the matches.
    val filtered = remember(state.models, config.model, query) { filterModels(state.models, config.model, query) }
    val reasoningOptions = offeredReasoning(config)

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth().align(Alignment.CenterHorizontally)
                .padding(start = 4.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back leaves without saving. Edits already written into the view model's config are
            // not saved here.
            IconButton(onClick = onClose) {
                Icon(painterResource(R.drawable.ic_back), contentDescription = stringResource(R.string.provider_cancel))
            }
            Text(
                stringResource(if (state.isNew) R.string.provider_new else R.string.provider_edit),
                style = MaterialTheme.typography.titleLarge,
            )
            // weight(1f) takes the rest of the header row, so the provider type is pushed to the
            // right edge.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                Text(
                    typeDisplayName(config.type),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.28f))

        LazyColumn(
            Modifier.widthIn(max = MAX_WIDTH).fillMaxSize().align(Alignment.CenterHorizontally),
            contentPadding = PaddingValues(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedTextField(
                    value = config.name,
                    onValueChange = { v -> viewModel.updateConfig { it.copy(name = v) } },
                    label = { Text(stringResource(R.string.provider_name_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // Only OpenAiCompatible providers get the explanatory hint and the base-URL
                // placeholder. For other types placeholder is null, so no placeholder is shown.
                if (config.type == ProviderType.OpenAiCompatible) {
                    Hint(stringResource(R.string.provider_compatible_hint))
                }
                OutlinedTextField(
                    value = config.baseUrl,
                    onValueChange = { v -> viewModel.updateConfig { it.copy(baseUrl = v) } },
                    label = { Text(stringResource(R.string.provider_base_url_label)) },
                    placeholder = if (config.type == ProviderType.OpenAiCompatible) {
                        { Text(stringResource(R.string.provider_compatible_base_url_hint)) }
                    } else {
                        null
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // ChatGptPlan providers sign in with an account instead of a key, so the key field
                // is replaced by the account panel.
                if (config.type == ProviderType.ChatGptPlan) {
                    ChatGptPlanAccount(viewModel, config)
                } else {
                    // The key is held in state.apiKey through updateApiKey, apart from the config,
                    // and stays masked unless showKey is set. The caption tells whether a key is
                    // already stored.
                    OutlinedTextField(
                        value = state.apiKey,
                        onValueChange = viewModel::updateApiKey,
                        label = { Text(stringResource(R.string.provider_api_key_label)) },
                        singleLine = true,
                        visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { showKey = !showKey }) {
                                Icon(
                                    painterResource(if (showKey) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                                    contentDescription = null,
                                )
                            }
                        },
                        supportingText = {
                            Text(
                                stringResource(
                                    if (state.hasStoredKey) R.string.provider_api_key_present
                                    else R.string.provider_api_key_security_hint,
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            item {
                // Typing a model id goes through updateModelId rather than updateConfig, so the
                // view model handles model changes itself.
                OutlinedTextField(
                    value = config.model,
                    onValueChange = viewModel::updateModelId,
                    label = { Text(stringResource(R.string.provider_model_label)) },
                    placeholder = { Text(stringResource(R.string.provider_model_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each button is disabled while its own request is in progress, so repeated
                    // taps cannot start a second fetch or test. The two requests can still run at
                    // the same time.
                    TextButton(onClick = viewModel::fetchModels, enabled = !state.fetching) {
                        Text(stringResource(R.string.provider_fetch_models))
                    }
                    TextButton(onClick = viewModel::testConnection, enabled = !state.testing) {
                        Text(stringResource(R.string.provider_test))
                    }
                }
                // Provider error and test messages pass through displaySafeText, which drops
                // control characters and bidirectional marks before display.
                state.fetchError?.let { ErrorLine(it) }
                state.test?.let { test ->
                    Text(
                        test.message.displaySafeText(),
                        color = if (test.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Search and the model rows appear only after a fetch returns models. The count shown
            // is the full fetched list, not the filtered one.
            if (state.models.isNotEmpty()) {
                item {
                    Hint("${stringResource(R.string.provider_models_loaded)}: ${state.models.size}")
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        label = { Text(stringResource(R.string.provider_search_models)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (filtered.models.isEmpty()) {
                    item { Hint(stringResource(R.string.provider_models_no_match)) }
                } else {
                    val models = filtered.models
                    // The rows come from modelItemContent, which receives this config and view
                    // model. The empty lambda means a pick does nothing more here.
                    items(models.size, itemContent = modelItemContent(models, config, viewModel) {})
                }
            }
            // The section is shown only when there are at least two levels to choose between.
            if (reasoningOptions.size > 1) {
                item {
                    Text(stringResource(R.string.provider_reasoning_label), style = MaterialTheme.typography.titleSmall)
                    // As in the sheet, the whole row is the selectable target with the radio role.
                    // A tap sends the level to updateReasoning.
                    reasoningOptions.forEach { level ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 44.dp).selectable(
                                selected = config.reasoning == level,
                                role = Role.RadioButton,
                                onClick = { viewModel.updateReasoning(level) },
                            ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = config.reasoning == level, onClick = null)
                            Text(stringResource(level.labelRes()))
                        }
                    }
                }
            }
            item {
                // Each edit stores the raw text and replaces the config's headers with the parsed
                // result. For "X-Key: abc\nAuth", the config gets only X-Key=abc, while "Auth"
                // stays in the field until it is finished.
                OutlinedTextField(
                    value = headersText,
                    onValueChange = { text ->
                        headersText = text
                        viewModel.updateConfig { it.copy(headers = parseHeaders(text)) }
                    },
                    label = { Text(stringResource(R.string.provider_headers_label)) },
                    supportingText = { Text(stringResource(R.string.provider_headers_hint)) },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Token limits are stored per model id, so the fields are hidden until a model is set.
            if (config.model.isNotBlank()) {
                item {
                    OutlinedTextField(
                        value = contextText,
                        onValueChange = { text ->
                            contextText = text.filter(Char::isDigit)
                            viewModel.updateConfig {
                                it.withTokens { t -> t.copy(manualContextWindowTokens = contextText.toIntOrNull()) }
                            }
                        },
                        label = { Text(stringResource(R.string.provider_context_window_label)) },
                        supportingText = { Text(stringResource(R.string.provider_context_window_hint)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = maxOutputText,
                        onValueChange = { text ->
                            maxOutputText = text.filter(Char::isDigit)
                            viewModel.updateConfig {
                                it.withTokens { t -> t.copy(manualMaxOutputTokens = maxOutputText.toIntOrNull()) }
                            }
                        },
                        label = { Text(stringResource(R.string.provider_max_output_tokens_label)) },
                        supportingText = { Text(stringResource(R.string.provider_max_output_tokens_hint)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The save error is shown above the buttons. Save passes onClose into viewModel.save
            // and is disabled while a save is running.
            item {
                state.saveError?.let { ErrorLine(it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RivetOutlinedButton(onClick = { viewModel.save(onClose) }, enabled = !state.saving) {
                        Text(stringResource(R.string.provider_save))
                    }
                    TextButton(onClick = onClose) { Text(stringResource(R.string.provider_cancel)) }
                    // Delete appears only for a provider that is already stored. A new provider
                    // has nothing to delete.
                    if (!state.isNew) {
                        TextButton(onClick = { confirmDelete = true }) {
                            Text(stringResource(R.string.provider_delete), color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
}

/** The ChatGPT account of a plan provider (signed in from the Chat screen): signed in as, Sign out. */
@Composable
private fun ChatGptPlanAccount(viewModel: ProvidersViewModel, config: ProviderConfig) {
    // Sign-in state and email are looked up by provider id on each composition. A fallback label
    // is used when no email is known.
    Column {
        Text(stringResource(R.string.using_chatgpt_plan), style = MaterialTheme.typography.titleSmall)
        if (viewModel.isChatGptSignedIn(config.id)) {
            val email = viewModel.chatGptAccountEmail(config.id) ?: stringResource(R.string.chatgpt_account_fallback)
            Hint("${stringResource(R.string.chatgpt_signed_in_as)} $email")
            TextButton(onClick = { viewModel.signOutChatGpt(config.id) }) {
                Text(stringResource(R.string.sign_out))
            }
        } else {
            Hint(stringResource(R.string.continue_with_chatgpt))
        }
    }
}

/**
 * Muted small text used for the hints and captions in this editor.
 */
@Composable
private fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Every error line goes through displaySafeText before it is shown.
 */
@Composable
private fun ErrorLine(text: String) {
    Text(text.displaySafeText(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** [ProviderConfig] with the token settings of its current model changed by [change]. */
private fun ProviderConfig.withTokens(change: (ModelTokenSettings) -> ModelTokenSettings): ProviderConfig {
    // A model with no entry starts from ModelTokenSettings(), and change is applied to that.
    val next = change(modelTokenSettings[model] ?: ModelTokenSettings())
    // If the result equals ModelTokenSettings(), the model's entry is removed instead of stored.
    // For example, clearing a manual value so that nothing differs from the defaults drops that
    // model from the map, so the map keeps only models with some setting.
    val all = if (next == ModelTokenSettings()) modelTokenSettings - model else modelTokenSettings + (model to next)
    return copy(modelTokenSettings = all)
}

/**
 * Writes one "Name: value" line per header, the form parseHeaders reads back.
 */
private fun formatHeaders(headers: List<ProviderHeader>): String =
    headers.joinToString("\n") { "${it.name}: ${it.value}" }

/** "Name: value" lines; a line without a name is left out. */
private fun parseHeaders(text: String): List<ProviderHeader> = text.lines().mapNotNull { line ->
    val colon = line.indexOf(':')
    // indexOf returns -1 when there is no colon and 0 when the line starts with one. Both lines
    // are skipped.
    if (colon <= 0) return@mapNotNull null
    // Only the first colon splits the line, so "Authorization: Bearer a:b" gives the name
    // "Authorization" and the value "Bearer a:b". Both parts are trimmed, and a name that is blank
    // after trimming is dropped.
    val name = line.substring(0, colon).trim()
    if (name.isEmpty()) null else ProviderHeader(name, line.substring(colon + 1).trim())
}
