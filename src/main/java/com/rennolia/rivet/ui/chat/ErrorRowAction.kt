/*
 * Returns RowScope content that renders the given action label as a single Text.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun errorRowAction(
    actionLabel: String,
): @Composable RowScope.() -> Unit = {
    Text(actionLabel)
}
