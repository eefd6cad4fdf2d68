package com.rennolia.rivet.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** The chosen project folder: its tree URI (kept in SharedPreferences) with its persisted grant. */
class WorkspaceSelection(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("workspace_selection", Context.MODE_PRIVATE)
    private val chosen = MutableStateFlow(preferences.getString(KEY_TREE, null)?.let(Uri::parse))

    /** Takes the picker's persistable grant, keeps [uri] as the project and returns its name. */
    suspend fun select(uri: Uri, resultFlags: Int = READ_WRITE): String? {
        try {
            appContext.contentResolver.takePersistableUriPermission(uri, (resultFlags and READ_WRITE).takeIf { it != 0 } ?: READ_WRITE)
        } catch (_: SecurityException) {
            // A provider without persistable grants still serves this process.
        }
        preferences.edit().putString(KEY_TREE, uri.toString()).apply()
        chosen.value = uri
        return projectName()
    }

    fun workspace(): SafWorkspace? = chosen.value?.let { SafWorkspace(appContext.contentResolver, it) }

    suspend fun projectName(): String? = workspace()?.let { workspace ->
        withContext(Dispatchers.IO) {
            try {
                appContext.contentResolver.query(
                    workspace.uri(workspace.rootDocumentId),
                    arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                    null,
                    null,
                )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            } catch (_: Exception) {
                null
            }
        }
    }

    /** The tree URI as text, the identity a turn binds to; null without a project. */
    suspend fun currentIdentity(): String? = chosen.value?.toString()

    suspend fun awaitIdentityChange(identity: String?) {
        chosen.first { it?.toString() != identity }
    }

    private companion object {
        const val KEY_TREE = "tree_uri"
        const val READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    }
}
