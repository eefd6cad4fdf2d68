/*
 * Shows the secondary action's text as a plain label inside a row.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ChatScreenSecondaryActionLabel(secondaryAction: String) {
    Text(text = secondaryAction)
}
