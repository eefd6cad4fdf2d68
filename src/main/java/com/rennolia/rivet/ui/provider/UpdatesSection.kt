package com.rennolia.rivet.ui.provider

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The installed version and where updates come from. */
@Composable
fun UpdatesSection(versionName: String) {
    Text(
        "Rivet $versionName is installed. Updates come from the place you installed it from.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
