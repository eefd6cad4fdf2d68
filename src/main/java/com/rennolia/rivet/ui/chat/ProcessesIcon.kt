/*
 * Builds the processes icon as a composable lambda whose tint shows whether any process is active.
 * The flag is fixed when the lambda is built.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.rennolia.rivet.R

internal fun processesIcon(
    hasActiveProcesses: Boolean,
): @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_processes),
        contentDescription = "Processes",
        tint =
            if (hasActiveProcesses) {
                // The primary colour marks active processes and sets the icon apart from its idle
                // tint.
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onBackground
            },
    )
}
