/*
 * Root composable that ties app-wide settings to navigation. It reads appearance and autonomy
 * settings as flows from their stores and wraps every screen in the theme. It switches between
 * destination screens with a crossfade above a bottom navigation bar. Theme mode and rose
 * intensity are copied into local state and changed optimistically: the UI updates at once, a
 * coroutine writes to the store, and a failed write reverts to the last stored value and shows an
 * error. Autonomy mode is shown only as the store emits it. Back presses close the provider editor
 * first, then return to Chat.
 */
package com.rennolia.rivet.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.storage.AutonomyStore
import com.rennolia.rivet.storage.summary
import com.rennolia.rivet.ui.chat.ChatScreen
import com.rennolia.rivet.ui.history.ConversationHistoryScreen
import com.rennolia.rivet.ui.provider.ProvidersRoute
import com.rennolia.rivet.ui.provider.ProvidersViewModel
import com.rennolia.rivet.ui.provider.SettingsScreen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * A new processNavigationRequest value is passed to handleNavigationRequest, which is given a
 * setter for the current destination. The default of 0 is handled like any other value on first
 * composition.
 */
@Composable
fun RivetApp(
    versionName: String,
    chatViewModel: ChatViewModel,
    providersViewModel: ProvidersViewModel,
    processNavigationRequest: Int = 0,
) {
    val context = LocalContext.current.applicationContext
    val appearanceStore = remember(context) { AppearanceStore(context) }
    val autonomyStore = remember(context) { AutonomyStore(context) }
    // Until the store's flow emits, the first frames use a default RivetAppearance and Ask mode,
    // not the saved settings.
    val storedAppearance by appearanceStore.appearance.collectAsState(initial = RivetAppearance())
    val autonomyMode by autonomyStore.mode.collectAsState(initial = AutonomyMode.Ask)
    // This is seeded once from whatever storedAppearance holds on first composition, usually the
    // default. Later store emissions reach it only through the LaunchedEffect below. The local
    // copy lets previews and optimistic saves show before the store confirms them.
    var roseIntensity by remember { mutableIntStateOf(storedAppearance.roseIntensity) }
    var appearanceSaveError by remember { mutableStateOf<String?>(null) }
    var themeMode by remember { mutableStateOf(storedAppearance.themeMode) }
    var themeSaving by remember { mutableStateOf(false) }
    var autonomySaving by remember { mutableStateOf(false) }
    var autonomyError by remember { mutableStateOf<String?>(null) }
    // Keyed on the stored value, so this reruns only when the store emits a different intensity. A
    // local preview that the store never changes stays on screen until something overwrites it.
    LaunchedEffect(storedAppearance.roseIntensity) {
        roseIntensity = storedAppearance.roseIntensity
    }
    LaunchedEffect(storedAppearance.themeMode) {
        themeMode = storedAppearance.themeMode
    }
    val scope = rememberCoroutineScope()

    RivetTheme(roseIntensity = roseIntensity, themeMode = themeMode) {
        val view = LocalView.current
        val background = MaterialTheme.colorScheme.background.toArgb()
        // Keep the system bars in step with the theme background.
        SideEffect {
            // The `as?` cast gives null when the view's context is not an Activity, and the effect
            // then leaves the bars untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = background
            window.navigationBarColor = background
            val controller = WindowCompat.getInsetsController(window, view)
            // Rose is treated as the light theme, so the bars are asked for dark icons. Every
            // other mode gets light icons.
            controller.isAppearanceLightStatusBars = themeMode == RivetThemeMode.Rose
            controller.isAppearanceLightNavigationBars = themeMode == RivetThemeMode.Rose
        }
        // rememberSaveable keeps the current screen and the editor flag across configuration
        // changes, unlike the remember-based settings state above.
        var destination by rememberSaveable { mutableStateOf(RivetDestination.Chat) }
        var providerEditorOpen by rememberSaveable { mutableStateOf(false) }
        // This keeps each destination's saveable UI state under its contentKey, so returning to a
        // screen restores it after the crossfade disposes it.
        val destinationStateHolder = rememberSaveableStateHolder()
        // Runs again only when the request value changes. Sending the same number twice in a row
        // does not navigate a second time.
        LaunchedEffect(processNavigationRequest) {
            handleNavigationRequest(processNavigationRequest) { destination = it }
        }
        val providerEditor by providersViewModel.editorState.collectAsState()
        // The editor was closed elsewhere, so the config view can't stay open.
        if (providerEditorOpen && providerEditor.config.id.isEmpty()) {
            providerEditorOpen = false
        }
        val openSettings = { destination = RivetDestination.Settings }
        val openHistory = { destination = RivetDestination.History }
        val openProcesses = { destination = RivetDestination.Processes }
        val chatState by chatViewModel.uiState.collectAsState()
        // Chat, Appearance and the full settings form on Providers save through these.
        val saveThemeMode: (RivetThemeMode) -> Unit = { value ->
            if (!themeSaving) {
                themeMode = value
                appearanceSaveError = null
                themeSaving = true
                scope.launch {
                    try {
                        appearanceStore.setThemeMode(value)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // storedAppearance is a delegated state read, so this reverts to the
                        // latest value the store has emitted, not to the value seen when the save
                        // started.
                        themeMode = storedAppearance.themeMode
                        appearanceSaveError = "Rivet couldn't save this setting. Try again."
                    } finally {
                        themeSaving = false
                    }
                }
            }
        }
        // Unlike theme mode, this has no in-flight guard. Each call launches its own write, and a
        // failure reverts the whole value to the stored intensity.
        val saveRoseIntensity: (Int) -> Unit = { value ->
            roseIntensity = value
            appearanceSaveError = null
            scope.launch {
                try {
                    appearanceStore.setRoseIntensity(value)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    roseIntensity = storedAppearance.roseIntensity
                    appearanceSaveError = "Rivet couldn't save this setting. Try again."
                }
            }
        }
        // The mode is not set locally first. The screens keep showing the old mode until
        // autonomyStore.mode emits the new one, so a failed write has nothing to revert.
        val saveAutonomyMode: (AutonomyMode) -> Unit = { mode ->
            if (!autonomySaving) {
                autonomyError = null
                autonomySaving = true
                scope.launch {
                    try {
                        autonomyStore.setMode(mode)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        autonomyError = "Rivet couldn't save this setting. Try again."
                    } finally {
                        autonomySaving = false
                    }
                }
            }
        }

        // Enabled only when there is something to undo. On Chat with no editor open, back falls
        // through to the system's default handling.
        BackHandler(enabled = destination != RivetDestination.Chat || providerEditorOpen) {
            if (providerEditorOpen) {
                // The view model's editor is closed as well as the flag, so the check above does
                // not see a stale config on the next visit.
                providersViewModel.closeEditor()
                providerEditorOpen = false
            } else {
                destination = RivetDestination.Chat
            }
        }

        RivetBackdrop {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
            ) {
                // weight(1f) gives the screens all the height left after the navigation bar below
                // is measured.
                Crossfade(
                    targetState = destination,
                    animationSpec = tween(durationMillis = 180),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    label = "RivetDestination",
                ) { current ->
                    destinationStateHolder.SaveableStateProvider(current.contentKey) {
                        when (current) {
                            RivetDestination.Chat -> {
                                ChatScreen(
                                    onOpenSettings = openSettings,
                                    onOpenHistory = openHistory,
                                    autonomyMode = autonomyMode,
                                    onAutonomyModeChange = saveAutonomyMode,
                                    autonomySaving = autonomySaving,
                                    autonomyError = autonomyError,
                                    onAutonomyErrorDismiss = { autonomyError = null },
                                    viewModel = chatViewModel,
                                )
                            }
                            RivetDestination.History -> {
                                ConversationHistoryScreen(
                                    onOpenChat = { destination = RivetDestination.Chat },
                                    viewModel = chatViewModel,
                                )
                            }
                            RivetDestination.Settings -> {
                                // Opening Providers from Settings clears the editor flag, so that
                                // screen always starts at its list rather than a config left open
                                // earlier.
                                SettingsScreen(
                                    onOpenProviders = {
                                        providerEditorOpen = false
                                        destination = RivetDestination.Providers
                                    },
                                    onOpenActivity = openProcesses,
                                    onOpenAbout = { destination = RivetDestination.About },
                                    onOpenAppearance = { destination = RivetDestination.Appearance },
                                )
                            }
                            RivetDestination.Appearance -> {
                                AppearanceScreen(
                                    roseIntensity = roseIntensity,
                                    themeMode = themeMode,
                                    isSavingAppearance = themeSaving,
                                    appearanceSaveError = appearanceSaveError,
                                    onAppearanceErrorVisibilityChanged = { visible ->
                                        if (!visible) appearanceSaveError = null
                                    },
                                    onThemeModeChange = saveThemeMode,
                                    onRoseIntensityChange = saveRoseIntensity,
                                    onOpenSettings = openSettings,
                                    conversationUsage = chatState.usage,
                                )
                            }
                            RivetDestination.About -> AboutScreen(
                                versionName = versionName,
                                onOpenSettings = openSettings,
                            )
                            RivetDestination.Processes -> ProcessListScreen(onOpenSettings = openSettings)
                            RivetDestination.Providers -> {
                                // onRoseIntensityPreview changes only the local value, to drive
                                // live theme updates while dragging. Nothing is persisted until
                                // onRoseIntensityCommit runs saveRoseIntensity. Autonomy errors
                                // reach this screen as autonomyNote.
                                ProvidersRoute(
                                    viewModel = providersViewModel,
                                    providerEditorOpen = providerEditorOpen,
                                    onOpenConfig = { providerEditorOpen = true },
                                    onCloseConfig = {
                                        providerEditorOpen = false
                                        providersViewModel.closeEditor()
                                    },
                                    onBack = openSettings,
                                    versionName = versionName,
                                    roseIntensity = roseIntensity,
                                    themeMode = themeMode,
                                    onThemeChange = saveThemeMode,
                                    onRoseIntensityPreview = { roseIntensity = it },
                                    onRoseIntensityCommit = saveRoseIntensity,
                                    autonomyMode = autonomyMode,
                                    onAutonomyChange = saveAutonomyMode,
                                    autonomyNote = autonomyError,
                                    usageSummary = chatState.usage?.summary(),
                                    conversationUsage = chatState.usage,
                                )
                            }
                        }
                    }
                }

                // Selecting here sets the destination directly and leaves providerEditorOpen as it
                // is. On return to Providers, the config view reopens if the editor still holds a
                // config.
                RivetNavigationBar(
                    selected = destination,
                    onDestinationSelected = { destination = it },
                )
            }
        }
    }
}
