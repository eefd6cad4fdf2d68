package com.rennolia.rivet.storage

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.rennolia.rivet.agent.AutonomyMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps the chosen autonomy mode by name. A missing or unknown value reads as Ask.
 */
class AutonomyStore(context: Context) {
    private val data = preferencesFile(context, "autonomy")

    val mode: Flow<AutonomyMode> = data.data.map { prefs ->
        AutonomyMode.entries.firstOrNull { it.name == prefs[MODE] } ?: AutonomyMode.Ask
    }

    suspend fun setMode(mode: AutonomyMode) {
        data.edit { it[MODE] = mode.name }
    }

    private companion object {
        val MODE = stringPreferencesKey("mode")
    }
}
