package com.rennolia.rivet.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The chosen project folder: its tree URI, kept in SharedPreferences, and the persistable
 * permission the picker granted for it.
 */
class WorkspaceSelection(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("workspace_selection", Context.MODE_PRIVATE)
    private val chosen = MutableStateFlow(preferences.getString(KEY_TREE, null)?.let(Uri::parse))

    /** The chosen tree URI, or null. */
    val treeUri: StateFlow<Uri?> = chosen.asStateFlow()

    /**
     * Takes the persistable permission the picker granted, keeps [uri] as the project and
     * returns the project's name.
     */
    suspend fun select(uri: Uri, resultFlags: Int = READ_WRITE): String? {
        val flags = resultFlags and READ_WRITE
        try {
            appContext.contentResolver.takePersistableUriPermission(uri, if (flags == 0) READ_WRITE else flags)
        } catch (_: SecurityException) {
            // A provider that grants no persistable permission still works for this process.
        }
        chosen.value?.takeIf { it != uri }?.let(::release)
        preferences.edit().putString(KEY_TREE, uri.toString()).apply()
        chosen.value = uri
        return projectName()
    }

    /** Forgets the project and gives its permission back. */
    fun clear() {
        chosen.value?.let(::release)
        preferences.edit().remove(KEY_TREE).apply()
        chosen.value = null
    }

    /** The chosen project as a workspace, or null without one. */
    fun workspace(): SafWorkspace? = chosen.value?.let { SafWorkspace(appContext.contentResolver, it) }

    /** The project folder's display name, or null. */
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

    /** The chosen tree URI as text, the identity a turn binds to; null without a project. */
    suspend fun currentIdentity(): String? = chosen.value?.toString()

    /** Suspends until the identity differs from [identity]. */
    suspend fun awaitIdentityChange(identity: String?) {
        chosen.first { it?.toString() != identity }
    }

    private fun release(uri: Uri) {
        try {
            appContext.contentResolver.releasePersistableUriPermission(uri, READ_WRITE)
        } catch (_: SecurityException) {
        }
    }

    private companion object {
        const val KEY_TREE = "tree_uri"
        const val READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    }
}
