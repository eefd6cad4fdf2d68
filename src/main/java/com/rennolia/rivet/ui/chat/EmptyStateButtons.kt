/*
 * Builds FlowRow content for an empty state with up to three outlined buttons, in primary,
 * secondary, tertiary order, each shown only when its label is present.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.rennolia.rivet.ui.RivetOutlinedButton

@OptIn(ExperimentalLayoutApi::class)
internal fun emptyStateButtons(
    action: String?,
    onAction: () -> Unit,
    secondaryAction: String?,
    onSecondaryAction: (() -> Unit)?,
    tertiaryAction: String?,
    onTertiaryAction: (() -> Unit)?,
): @Composable FlowRowScope.() -> Unit = {
    if (action != null) {
        // The primary handler is non-null, so a label alone is enough for this button.
        RivetOutlinedButton(
            onClick = onAction,
            content = { Text(action) },
        )
    }
    if (secondaryAction != null) {
        // A secondary label with a null handler renders nothing, so both must be supplied.
        onSecondaryAction?.let { handler ->
            RivetOutlinedButton(
                onClick = handler,
                content = { Text(secondaryAction) },
            )
        }
    }
    if (tertiaryAction != null) {
        // The same rule applies here, and the button content comes from emptyStateTertiaryAction.
        onTertiaryAction?.let { handler ->
            RivetOutlinedButton(
                onClick = handler,
                content = emptyStateTertiaryAction(tertiaryAction),
            )
        }
    }
}
