/*
 * Draws the app's settings in Jetpack Compose: a full screen for providers, autonomy, appearance
 * and usage that reads ProvidersViewModel's list state, and a separate hub overload that only
 * opens sub-screens. The full screen collects listState, splits the configs into the active one
 * and the rest, and keeps its dialog flags as local Compose state. Confirming a dialog clears its
 * flag before calling the view model or a callback. Theme, autonomy mode and rose intensity belong
 * to the caller, and the screen shows only the values passed back in after it reports a choice.
 * ProviderRow, SectionHeading and typeDisplayName are shared by the sections.
 */
package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.storage.SessionUsage
import com.rennolia.rivet.storage.diagnostics
import com.rennolia.rivet.ui.RivetOutlinedButton
import com.rennolia.rivet.ui.RivetThemeMode
import kotlin.math.roundToInt

/**
 * Caps the header and list width so that on wide screens the content stays a centred column of at
 * most 680dp; it is internal so other screens in the module can use it.
 */
internal val MAX_WIDTH: Dp = 680.dp

/**
 * Full settings screen; the roseIntensity parameter seeds a local slider value, and the slider
 * reports drag values through onRoseIntensityPreview and the final value through
 * onRoseIntensityCommit.
 */
@Composable
fun SettingsScreen(
    viewModel: ProvidersViewModel,
    versionName: String,
    onClose: () -> Unit,
    onEditProvider: (String) -> Unit,
    onNewProvider: (ProviderType) -> Unit,
    roseIntensity: Int,
    themeMode: RivetThemeMode,
    showRoseIntensity: Boolean,
    onThemeChange: (RivetThemeMode) -> Unit,
    usageSummary: String?,
    autonomyMode: AutonomyMode,
    confirmYoloEnabled: Boolean,
    autonomyNote: String?,
    onAutonomyChange: (AutonomyMode) -> Unit,
    onRoseIntensityPreview: (Int) -> Unit,
    onRoseIntensityCommit: (Int) -> Unit,
    conversationUsage: SessionUsage? = null,
) {
    val state by viewModel.listState.collectAsState()
    // Held with remember rather than rememberSaveable, so unlike the other two dialog flags a
    // pending delete is dropped when the activity is recreated.
    var pendingDelete by remember { mutableStateOf<ProviderConfig?>(null) }
    var showUsageDetails by rememberSaveable { mutableStateOf(false) }
    var pendingYoloConfirmation by rememberSaveable { mutableStateOf(false) }
    // A local copy lets the slider move during a drag before the caller feeds a new roseIntensity
    // back, and rememberSaveable keeps a half-finished drag across recreation.
    var editingRoseIntensity by rememberSaveable { mutableIntStateOf(roseIntensity) }
    // rememberSaveable ignores later parameter values, so without this effect a new roseIntensity
    // from the caller would never reach the slider after the first composition.
    LaunchedEffect(roseIntensity) {
        editingRoseIntensity = roseIntensity
    }

    // The dialog shows while pendingDelete is non-null; Remove clears the flag before calling
    // delete, so the dialog closes whatever the view model does next.
    pendingDelete?.let { config ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = {
                Text(
                    "Remove ${config.name}?",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = FontFamily.Default,
                    ),
                )
            },
            text = {
                Text(
                    "This provider will be removed from this device.",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                RivetOutlinedButton(onClick = {
                    pendingDelete = null
                    viewModel.delete(config.id)
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
        )
    }

    // Reached only when confirmYoloEnabled is true; in that case Enable is the only path that
    // sends Yolo, and Cancel or dismiss leaves the mode unchanged.
    if (pendingYoloConfirmation) {
        AlertDialog(
            onDismissRequest = { pendingYoloConfirmation = false },
            title = {
                Text(
                    "Enable YOLO Mode?",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = FontFamily.Default,
                    ),
                )
            },
            text = {
                Text(
                    "Rivet will automatically approve sandbox commands, managed file writes, and direct token-authenticated Worker REST mutations. Literal, e.*, etc.*, and equivalent Worker JS calls are blocked before execution rather than escalated. Use this for faster local work when you trust the agent’s proposed actions.",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                RivetOutlinedButton(
                    onClick = {
                        pendingYoloConfirmation = false
                        onAutonomyChange(AutonomyMode.Yolo)
                    },
                ) { Text("Enable") }
            },
            dismissButton = {
                TextButton(onClick = { pendingYoloConfirmation = false }) { Text("Cancel") }
            },
        )
    }

    // When conversationUsage is null, the fallback sentence is shown; the text scrolls so long
    // diagnostics stay inside the dialog.
    if (showUsageDetails) {
        AlertDialog(
            onDismissRequest = { showUsageDetails = false },
            title = {
                Text(
                    "Conversation usage",
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Default),
                )
            },
            text = {
                val diagnostics = conversationUsage?.diagnostics()
                Text(
                    diagnostics ?: "No usage has been reported for this conversation.",
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Default),
                )
            },
            confirmButton = {
                TextButton(onClick = { showUsageDetails = false }) { Text("Close") }
            },
        )
    }

    // If activeId matches no config, activeConfig is null and rest keeps all configs; with configs
    // A, B, C and B active, rest is A, C in list order.
    val activeConfig = state.configs.find { it.id == state.activeId }
    val rest = state.configs.filterNot { it.id == activeConfig?.id }
    // These six types are what the Add provider section offers, in this order.
    val types = listOf(
        ProviderType.OpenAiCompatible,
        ProviderType.OpenAi,
        ProviderType.Anthropic,
        ProviderType.Gemini,
        ProviderType.OpenRouter,
        ProviderType.ChatGptPlan,
    )

    // The header row stays fixed at the top and only the LazyColumn below it scrolls.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
    ) {
        // Header row: back · title · version
        Row(
            modifier = Modifier
                .widthIn(max = MAX_WIDTH)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally)
                .padding(start = 4.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) { Text("<") }
            Text(
                stringResource(R.string.settings),
                style = MaterialTheme.typography.titleLarge,
            )
            // The weighted spacer takes the free width and pushes the version text to the end of
            // the header.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.provider_hint_version, versionName),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.28f),
        )

        // Scrollable body below the fixed header.
        LazyColumn(
            modifier = Modifier.widthIn(max = MAX_WIDTH)
                .fillMaxSize()
                .align(Alignment.CenterHorizontally),
            contentPadding = PaddingValues(
                start = 20.dp, end = 16.dp, top = 14.dp, bottom = 24.dp,
            ),
        ) {
            // A load error is shown above the sections but does not hide them, so whatever configs
            // the state holds are still listed.
            state.loadError?.let { loadError ->
                item {
                    Text(
                        loadError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            state.headerNotice?.let { headerNotice ->
                item {
                    Text(
                        headerNotice,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item { SectionHeading("Active provider") }
            if (activeConfig == null) {
                item {
                    Text(
                        "No provider configured.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // Tapping the active row does nothing, because it is already active; ProviderRow
                // also leaves it unclickable.
                item {
                    ProviderRow(
                        config = activeConfig,
                        isActive = true,
                        onClick = {},
                        onEdit = { onEditProvider(activeConfig.id) },
                        onDelete = { pendingDelete = activeConfig },
                    )
                }
            }
            if (rest.isNotEmpty()) {
                item { SectionHeading("Other providers") }
                // Keys by id so rows keep their identity when setActive moves a config in or out
                // of this list; LazyColumn rejects duplicate keys, so config ids must be unique.
                items(rest, key = { it.id }) { config ->
                    ProviderRow(
                        config = config,
                        isActive = false,
                        onClick = { viewModel.setActive(config.id) },
                        onEdit = { onEditProvider(config.id) },
                        onDelete = { pendingDelete = config },
                    )
                }
            }
            // The whole autonomy section is one lazy item, so its rows are composed together
            // rather than one by one.
            item {
                SectionHeading("Autonomy")
                autonomyNote?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                AutonomyMode.entries.forEach { option ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                // Picking Yolo while confirmation is enabled only opens the
                                // dialog; any other option, or Yolo with confirmation off, goes
                                // straight to the caller.
                                if (option == AutonomyMode.Yolo && confirmYoloEnabled) {
                                    pendingYoloConfirmation = true
                                } else {
                                    onAutonomyChange(option)
                                }
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onClick null the radio button only shows state and the row's
                        // clickable takes the tap, making the whole row one target; the selection
                        // changes only when the caller passes a new autonomyMode.
                        RadioButton(selected = autonomyMode == option, onClick = null)
                        // Shows the enum constant's name as is, not a string resource.
                        Text(option.name, modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
            item { SectionHeading("Add provider") }
            // Type names are unique, so they serve as stable keys.
            items(types, key = { it.name }) { type ->
                TextButton(onClick = { onNewProvider(type) }) { Text(typeDisplayName(type)) }
            }
            item {
                SectionHeading("Appearance")
                // Works like the autonomy rows: the row reports the tapped mode and the radio
                // reflects the themeMode the caller passes back.
                RivetThemeMode.entries.forEach { mode ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onThemeChange(mode) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = themeMode == mode, onClick = null)
                        Text(mode.name, modifier = Modifier.padding(start = 4.dp))
                    }
                }
                // The slider has no steps, so it gives floats from 0 to 100 that are rounded, e.g.
                // 42.6 becomes 43; preview runs on every change, and commit runs once on release
                // with the last rounded value, read from state when the callback fires.
                if (showRoseIntensity) {
                    Text(
                        "Rose intensity: $editingRoseIntensity",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Slider(
                        value = editingRoseIntensity.toFloat(),
                        onValueChange = {
                            editingRoseIntensity = it.roundToInt()
                            onRoseIntensityPreview(editingRoseIntensity)
                        },
                        onValueChangeFinished = { onRoseIntensityCommit(editingRoseIntensity) },
                        valueRange = 0f..100f,
                    )
                }
                // When usageSummary is null, the same fallback as the details dialog is shown;
                // Details opens that dialog with the full diagnostics.
                SectionHeading("Usage")
                Text(
                    usageSummary ?: "No usage has been reported for this conversation.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { showUsageDetails = true }) { Text("Details") }
            }
            // The version shown in the header is repeated here at the end of the list.
            item { SectionHeading("About") }
            item {
                Text(
                    stringResource(R.string.provider_hint_version, versionName),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Primary-coloured section title; its bottom padding is applied after any modifier the caller
 * passes in.
 */
@Composable
internal fun SectionHeading(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
        modifier = modifier.padding(bottom = 6.dp),
    )
}

/**
 * Provider list entry; the active row has no click action and a display-only radio, while an
 * inactive row calls onClick from both the row and the radio. Edit and delete are offered on every
 * row, including the active one.
 */
@Composable
internal fun ProviderRow(
    config: ProviderConfig,
    isActive: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column {
        // The clickable comes before the padding, so the touch area and ripple include the
        // vertical padding.
        Row(
            modifier = Modifier.fillMaxWidth()
                .then(if (isActive) Modifier else Modifier.clickable { onClick() })
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = isActive, onClick = if (isActive) null else onClick)
            Column(modifier = Modifier.weight(1f).padding(start = 4.dp, end = 4.dp)) {
                Text(config.name, style = MaterialTheme.typography.titleMedium)
                // Type and model share one line and are cut with an ellipsis when too long.
                Text(
                    "${typeDisplayName(config.type)} · ${config.model}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // These icon buttons hold text labels from resources rather than icons.
            IconButton(onClick = onEdit) { Text(stringResource(R.string.provider_edit_action)) }
            IconButton(onClick = onDelete) { Text(stringResource(R.string.provider_delete_action)) }
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.25f),
        )
    }
}

/**
 * The when has no else branch, so it must name every ProviderType; a new type needs a new string
 * branch here. It is composable because stringResource reads resources from the composition.
 */
@Composable
fun typeDisplayName(type: ProviderType): String = when (type) {
    ProviderType.OpenAiCompatible -> stringResource(R.string.type_openai_compatible)
    ProviderType.OpenAi -> stringResource(R.string.type_openai)
    ProviderType.Anthropic -> stringResource(R.string.type_anthropic)
    ProviderType.Gemini -> stringResource(R.string.type_gemini)
    ProviderType.OpenRouter -> stringResource(R.string.type_openrouter)
    ProviderType.ChatGptPlan -> stringResource(R.string.type_chatgpt_plan)
}

/**
 * The Settings hub: one row each for Providers, Appearance, Activity (running processes) and
 * About.
 */
@Composable
fun SettingsScreen(
    onOpenProviders: () -> Unit,
    onOpenActivity: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenAppearance: () -> Unit,
) {
    // This overload is told apart by its parameter list; it pads only for the status bar, while
    // the full screen also pads for the navigation bar.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
    ) {
        Text(
            stringResource(R.string.settings),
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 10.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.28f),
        )
        // Only the providers title comes from string resources; the other titles and every summary
        // are literal text.
        SettingsHubRow(
            stringResource(R.string.provider_section),
            "Add, edit and choose the providers Rivet chats with.",
            onOpenProviders,
        )
        SettingsHubRow("Appearance", "Theme and colours.", onOpenAppearance)
        SettingsHubRow("Activity", "Commands and previews that are running.", onOpenActivity)
        SettingsHubRow("About", "Version, updates and support.", onOpenAbout)
    }
}

/** One hub entry: title and a short line, the whole row opening it. */
@Composable
private fun SettingsHubRow(title: String, summary: String, onClick: () -> Unit) {
    // The clickable comes before the padding, so the whole padded area, not just the text, opens
    // the entry.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clickable { onClick() }
            .padding(start = 20.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            summary,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
