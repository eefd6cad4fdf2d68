package com.rennolia.rivet.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for "providers", which DataStore requires for each
 * file.
 */
private val Context.providerData: DataStore<Preferences> by preferencesDataStore("providers")
