/*
 * Builds the confirm button's row content, showing "Delete" when the prompt is for a deletion and
 * "Allow" for any other approval.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun approvalDialogAllowButtonText(
    delete: Boolean,
): @Composable RowScope.() -> Unit = {
    Text(if (delete) "Delete" else "Allow")
}
