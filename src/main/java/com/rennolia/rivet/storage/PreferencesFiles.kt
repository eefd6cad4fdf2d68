package com.rennolia.rivet.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap

/** One DataStore per preferences file in this process, as DataStore requires for each file. */
private val preferencesFiles = ConcurrentHashMap<String, DataStore<Preferences>>()

/** The preferences DataStore named [name] in [context]'s files. */
internal fun preferencesFile(context: Context, name: String): DataStore<Preferences> {
    val file = context.applicationContext.preferencesDataStoreFile(name)
    return preferencesFiles.computeIfAbsent(file.absolutePath) {
        PreferenceDataStoreFactory.create(produceFile = { file })
    }
}
