/*
 * Wraps Material 3 OutlinedButton, passing the click handler, modifier, enabled flag and
 * row-scoped content straight through with no styling of its own.
 */
package com.rennolia.rivet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The app's outlined button. */
@Composable
fun RivetOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        content = content,
    )
}
