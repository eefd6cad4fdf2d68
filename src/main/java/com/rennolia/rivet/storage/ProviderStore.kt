package com.rennolia.rivet.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.rennolia.rivet.provider.ProviderConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delegate keeps one DataStore per process for "providers", which DataStore requires for each
 * file.
 */
private val Context.providerData: DataStore<Preferences> by preferencesDataStore("providers")

/**
 * The provider configs (as one JSON list) and the active provider's id. API keys are not here:
 * SecretStore keeps them. A stored list that can't be decoded fails the [configs] flow.
 */
class ProviderStore(context: Context) {

    private val data: DataStore<Preferences> = context.applicationContext.providerData

    val configs: Flow<List<ProviderConfig>> = data.data.map { decodeConfigs(it[CONFIGS]) }

    val activeId: Flow<String?> = data.data.map { it[ACTIVE_ID]?.takeIf { id -> id.isNotEmpty() } }

    /** The active config, or null when none is chosen or its id matches no config. */
    val activeConfig: Flow<ProviderConfig?> = data.data.map { prefs ->
        val id = prefs[ACTIVE_ID]
        decodeConfigs(prefs[CONFIGS]).find { it.id == id }
    }

    val chatGptPlanIntroSeen: Flow<Boolean> = data.data.map { it[CHATGPT_INTRO_SEEN] ?: false }

    /** Adds [config], or replaces the one with its id. The first config saved becomes active. */
    suspend fun save(config: ProviderConfig) {
        data.edit { prefs ->
            val current = decodeConfigs(prefs[CONFIGS])
            val next = if (current.any { it.id == config.id }) {
                current.map { if (it.id == config.id) config else it }
            } else {
                current + config
            }
            prefs[CONFIGS] = json.encodeToString(ListSerializer(ProviderConfig.serializer()), next)
            if (prefs[ACTIVE_ID].isNullOrEmpty()) prefs[ACTIVE_ID] = config.id
        }
    }

    /** Removes the config with [id]; when it was active, the first remaining one becomes active. */
    suspend fun delete(id: String) {
        data.edit { prefs ->
            val next = decodeConfigs(prefs[CONFIGS]).filterNot { it.id == id }
            prefs[CONFIGS] = json.encodeToString(ListSerializer(ProviderConfig.serializer()), next)
            if (prefs[ACTIVE_ID] == id) {
                val first = next.firstOrNull()
                if (first == null) prefs.remove(ACTIVE_ID) else prefs[ACTIVE_ID] = first.id
            }
        }
    }

    suspend fun setActive(id: String) {
        data.edit { it[ACTIVE_ID] = id }
    }

    suspend fun markChatGptPlanIntroSeen() {
        data.edit { it[CHATGPT_INTRO_SEEN] = true }
    }

    private fun decodeConfigs(stored: String?): List<ProviderConfig> =
        if (stored.isNullOrEmpty()) emptyList()
        else json.decodeFromString(ListSerializer(ProviderConfig.serializer()), stored)

    private companion object {
        val CONFIGS = stringPreferencesKey("configs")
        val ACTIVE_ID = stringPreferencesKey("active_id")
        val CHATGPT_INTRO_SEEN = booleanPreferencesKey("chatgpt_plan_intro_seen")
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
