/*
 * Builds the input bar's action icon: a stop icon and label while streaming, otherwise a send icon
 * and label.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.rennolia.rivet.R

internal fun inputBarIcon(
    streaming: Boolean,
    canSend: Boolean,
): @Composable () -> Unit = {
    val iconRes = if (streaming) R.drawable.ic_stop else R.drawable.ic_send
    val desc = stringResource(if (streaming) R.string.chat_stop else R.string.chat_send)
    val tint =
        if (!streaming && !canSend) {
            // This dimmed tint applies only when idle and unable to send, so the stop icon keeps
            // onPrimary even if canSend is false.
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onPrimary
        }
    Icon(
        painter = painterResource(iconRes),
        contentDescription = desc,
        tint = tint,
    )
}
