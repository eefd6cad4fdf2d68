package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.rennolia.rivet.ui.RivetOutlinedButton

/**
 * Renders up to three outlined buttons in a fixed order: primary, secondary, tertiary.
 */
internal class EmptyStateButtons(
    private val action: String?,
    private val onAction: () -> Unit,
    private val secondaryAction: String?,
    private val onSecondaryAction: (() -> Unit)?,
    private val tertiaryAction: String?,
    private val onTertiaryAction: (() -> Unit)?,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: FlowRowScope,
    ) {
        // The primary button needs only a label, since onAction can never be null.
        if (action != null) {
            RivetOutlinedButton(
                onClick = onAction,
                content = { Text(action) },
            )
        }
        // Secondary and tertiary buttons appear only when both label and handler are non-null; a
        // label alone shows nothing.
        if (secondaryAction != null) {
            onSecondaryAction?.let { handler ->
                RivetOutlinedButton(
                    onClick = handler,
                    content = { Text(secondaryAction) },
                )
            }
        }
        if (tertiaryAction != null) {
            onTertiaryAction?.let { handler ->
                RivetOutlinedButton(
                    onClick = handler,
                    content = EmptyStateTertiaryAction(tertiaryAction),
                )
            }
        }
    }
}
