/*
 * Persists appearance in a preferences DataStore file named "appearance" and exposes it as a flow
 * of RivetAppearance. Each emission rebuilds the whole value from two keys, and each setter edits
 * one key, after which the flow emits again.
 */
package com.rennolia.rivet.ui

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.rennolia.rivet.storage.preferencesFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps the theme mode and Rose intensity. Missing or unknown values read as the defaults of
 * [RivetAppearance].
 */
class AppearanceStore(context: Context) {
    private val data = preferencesFile(context, "appearance")

    val appearance: Flow<RivetAppearance> = data.data.map { prefs ->
        val defaults = RivetAppearance()
        // The theme is stored by enum name; a missing key, or a name that no entry has (for
        // example after an entry is renamed), falls back to Dark.
        RivetAppearance(
            roseIntensity = prefs[ROSE_INTENSITY] ?: defaults.roseIntensity,
            themeMode = RivetThemeMode.entries.firstOrNull { it.name == prefs[THEME_MODE] }
                ?: defaults.themeMode,
        )
    }

    suspend fun setThemeMode(mode: RivetThemeMode) {
        data.edit { it[THEME_MODE] = mode.name }
    }

    suspend fun setRoseIntensity(value: Int) {
        data.edit { it[ROSE_INTENSITY] = value }
    }

    private companion object {
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val ROSE_INTENSITY = intPreferencesKey("rose_intensity")
    }
}
