/*
 * Builds the dismiss button's row content, showing "Cancel" for a deletion prompt and "Don't
 * allow" for any other approval.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun approvalDialogCancelButtonText(
    delete: Boolean,
): @Composable RowScope.() -> Unit = {
    Text(if (delete) "Cancel" else "Don't allow")
}
