package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.rennolia.rivet.provider.ReasoningLevel
import com.rennolia.rivet.ui.provider.labelRes

// Button content showing the localized label of a reasoning level.
internal fun reasoningLabelContent(
    level: ReasoningLevel,
): @Composable RowScope.() -> Unit = {
    Text(stringResource(level.labelRes()))
}
