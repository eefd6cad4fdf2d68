package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ActivityLabel(
    private val activity: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Activity text uses onSurfaceVariant so it reads as secondary to message content.
        Text(
            activity,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
