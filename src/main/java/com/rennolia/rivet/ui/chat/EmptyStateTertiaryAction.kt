/*
 * Returns row content that shows the third empty-state button's label as one Text.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun emptyStateTertiaryAction(
    tertiaryAction: String,
): @Composable RowScope.() -> Unit = {
    Text(tertiaryAction)
}
