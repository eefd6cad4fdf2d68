package com.rennolia.rivet.ui.provider

import androidx.compose.runtime.Composable
import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.storage.SessionUsage
import com.rennolia.rivet.ui.DEFAULT_ROSE_INTENSITY
import com.rennolia.rivet.ui.RivetThemeMode

/**
 * The Providers destination: the full settings form while no provider config is open
 * ([providerEditorOpen] false), the provider editor while one is. Opening a row or a new type
 * starts the editor in [viewModel] before [onOpenConfig]; the editor's Save, Cancel and Delete end in
 * [onCloseConfig]. The form's back leads to [onBack].
 */
@Composable
fun ProvidersRoute(
    viewModel: ProvidersViewModel,
    providerEditorOpen: Boolean,
    onOpenConfig: () -> Unit,
    onCloseConfig: () -> Unit,
    onBack: () -> Unit,
    versionName: String = "",
    roseIntensity: Int = DEFAULT_ROSE_INTENSITY,
    themeMode: RivetThemeMode = RivetThemeMode.Dark,
    onThemeChange: (RivetThemeMode) -> Unit = {},
    onRoseIntensityPreview: (Int) -> Unit = {},
    onRoseIntensityCommit: (Int) -> Unit = {},
    autonomyMode: AutonomyMode = AutonomyMode.Ask,
    onAutonomyChange: (AutonomyMode) -> Unit = {},
    autonomyNote: String? = null,
    usageSummary: String? = null,
    conversationUsage: SessionUsage? = null,
) {
    if (providerEditorOpen) {
        ProviderEditor(viewModel = viewModel, onClose = onCloseConfig)
    } else {
        SettingsScreen(
            viewModel = viewModel,
            versionName = versionName,
            onClose = onBack,
            onEditProvider = { id ->
                viewModel.startEdit(id)
                onOpenConfig()
            },
            onNewProvider = { type ->
                viewModel.startNew(type)
                onOpenConfig()
            },
            roseIntensity = roseIntensity,
            themeMode = themeMode,
            showRoseIntensity = themeMode == RivetThemeMode.Rose,
            onThemeChange = onThemeChange,
            usageSummary = usageSummary,
            autonomyMode = autonomyMode,
            confirmYoloEnabled = true,
            autonomyNote = autonomyNote,
            onAutonomyChange = onAutonomyChange,
            onRoseIntensityPreview = onRoseIntensityPreview,
            onRoseIntensityCommit = onRoseIntensityCommit,
            conversationUsage = conversationUsage,
        )
    }
}
