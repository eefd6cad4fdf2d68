/*
 * Shows the Appearance page and sits between the caller's saved appearance values and
 * SettingsAppearanceItem, which draws the controls. A local intensity value mirrors roseIntensity,
 * and both intensity callbacks funnel into onRoseIntensityChange. A saveable flag opens a dialog
 * with the conversation's usage diagnostics. Error visibility is reported upward: true when a save
 * error arrives, false when the screen leaves composition.
 */
package com.rennolia.rivet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.storage.SessionUsage
import com.rennolia.rivet.storage.diagnostics
import com.rennolia.rivet.ui.provider.SettingsAppearanceItem

/**
 * The Appearance destination: theme choice and, for Rose, its intensity, on SettingsAppearanceItem.
 * Its Usage button shows [conversationUsage], the current conversation's usage.
 */
@Composable
fun AppearanceScreen(
    roseIntensity: Int,
    themeMode: RivetThemeMode,
    isSavingAppearance: Boolean,
    appearanceSaveError: String?,
    onAppearanceErrorVisibilityChanged: (Boolean) -> Unit,
    onThemeModeChange: (RivetThemeMode) -> Unit,
    onRoseIntensityChange: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    conversationUsage: SessionUsage? = null,
) {
    // The slider's own copy, which can move ahead of the saved value; it is passed to the item as
    // a state object rather than a plain Int.
    val selectedIntensity = remember { mutableIntStateOf(roseIntensity) }
    // Resyncs the local value whenever the saved intensity changes; without it the slider would
    // keep a stale value, because remember ignores later roseIntensity arguments.
    LaunchedEffect(roseIntensity) {
        selectedIntensity.intValue = roseIntensity
    }
    // rememberSaveable keeps the dialog open across configuration changes; the flag is handed to
    // the item, and here only the dialog's dismiss and Close reset it to false.
    val showUsage = rememberSaveable { mutableStateOf(false) }
    // Runs once per new error value; a null error reports nothing, so the error stays marked
    // visible until the screen is disposed.
    LaunchedEffect(appearanceSaveError) {
        if (appearanceSaveError != null) onAppearanceErrorVisibilityChanged(true)
    }
    // Leaving the screen hides the error, so it is not shown again on return.
    DisposableEffect(Unit) {
        onDispose { onAppearanceErrorVisibilityChanged(false) }
    }
    val appearanceItem = SettingsAppearanceItem(
        themeMode = themeMode,
        selectedIntensity = selectedIntensity,
        // Each new value recolours at once and is saved; repeated values are skipped.
        onRoseIntensityPreview = { value -> if (value != roseIntensity) onRoseIntensityChange(value) },
        onRoseIntensityCommit = { value -> if (value != roseIntensity) onRoseIntensityChange(value) },
        showUsage = showUsage,
        appearanceError = appearanceSaveError,
        themeSaving = isSavingAppearance,
        onThemeChange = { mode -> if (mode != themeMode) onThemeModeChange(mode) },
    )

    // With no usage reported, conversationUsage is null and the fallback sentence shows in place
    // of the diagnostics.
    if (showUsage.value) {
        AlertDialog(
            onDismissRequest = { showUsage.value = false },
            title = { Text("Conversation usage", style = MaterialTheme.typography.titleMedium) },
            text = {
                Text(
                    conversationUsage?.diagnostics() ?: "No usage has been reported for this conversation.",
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                TextButton(onClick = { showUsage.value = false }) { Text("Close") }
            },
        )
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenHeader(title = "Appearance", onBack = onOpenSettings)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // Content is called with the item as receiver, so the whole settings block occupies
            // one lazy item.
            item { with(appearanceItem) { Content() } }
        }
    }
}
