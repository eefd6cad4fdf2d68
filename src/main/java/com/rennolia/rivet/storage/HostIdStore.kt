package com.rennolia.rivet.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Persists a stable, per-install host identifier in `urn:uuid:` form in SharedPreferences,
 * together with a pending client id.
 */
class HostIdStore(context: Context) {

    /**
     * The application context is used so this store keeps no Activity alive.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Return the host ID, creating and persisting a new one if none exists yet.
     * Stored values without a `urn:` prefix are migrated to the `urn:uuid:` form.
     */
    fun getOrCreateHostId(): String {
        // A blank stored value is treated as absent and replaced with a fresh id.
        prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }?.let { existing ->
            val migrated = if (existing.startsWith("urn:")) existing else "urn:uuid:$existing"
            if (migrated != existing) {
                // commit, not apply, so the migrated form is written before it is returned.
                prefs.edit().putString(KEY, migrated).commit()
            }
            return migrated
        }
        val fresh = "urn:uuid:${UUID.randomUUID()}"
        prefs.edit().putString(KEY, fresh).commit()
        // Re-read so callers observe the persisted value.
        return prefs.getString(KEY, null) ?: fresh
    }

    fun savePendingClientId(id: String) {
        // apply writes in the background, but later reads see the new value at once.
        prefs.edit().putString(KEY_PENDING_CLIENT_ID, id).apply()
    }

    fun pendingClientId(): String? {
        return prefs.getString(KEY_PENDING_CLIENT_ID, null)?.takeIf { it.isNotBlank() }
    }

    fun clearPendingClientId() {
        prefs.edit().remove(KEY_PENDING_CLIENT_ID).apply()
    }

    private companion object {
        const val PREFS_NAME = "rivet_host_id"
        const val KEY = "ext_agent_host_id"
        const val KEY_PENDING_CLIENT_ID = "pending_client_id"
    }
}
