/*
 * Builds a lazy-list item lambda that shows the activity string as plain Text in the theme's
 * onSurfaceVariant color.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun activityLabel(
    activity: String,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        activity,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
