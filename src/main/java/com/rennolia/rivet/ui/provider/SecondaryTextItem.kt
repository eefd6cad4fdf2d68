package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rennolia.rivet.ui.chat.displaySafeText

/** List item showing [message] as muted secondary text. */
internal fun secondaryTextItem(message: String): @Composable LazyItemScope.() -> Unit = {
    Text(
        message.displaySafeText(),
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
