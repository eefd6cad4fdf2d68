package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content holding only the tertiary label; the RowScope receiver goes unused.
 */
internal class EmptyStateTertiaryAction(
    private val tertiaryAction: String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text(tertiaryAction)
    }
}
