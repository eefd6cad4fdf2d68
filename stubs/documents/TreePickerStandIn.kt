/*
 * Stand-in for the system's folder picker: under Robolectric nothing answers the
 * ACTION_OPEN_DOCUMENT_TREE intent, so this returns LocalDocumentsProvider's tree URI (with read,
 * write and persistable grants) to the activity as the picker's result.
 */
package com.rennolia.rivet.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows

object TreePickerStandIn {
    /** Answers the folder picker [activity] started; false when none was started. */
    fun answer(activity: Activity, treeUri: Uri = LocalDocumentsProvider.treeUri()): Boolean {
        val shadow = Shadows.shadowOf(activity)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: return false
            if (started.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) continue
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(treeUri).addFlags(flags))
            return true
        }
    }
}
