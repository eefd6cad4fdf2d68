package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rennolia.rivet.ui.chat.displaySafeText

/** List item showing [message] in the error color. */
internal fun errorTextItem(message: String): @Composable LazyItemScope.() -> Unit = {
    Text(
        message.displaySafeText(),
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}
