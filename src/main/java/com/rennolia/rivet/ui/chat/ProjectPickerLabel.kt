/*
 * Builds the project picker's row content: a files icon, then the project name on one line, then a
 * chevron. Because state.value is read inside the composable body, the label recomposes when the
 * project changes, with no need to rebuild the lambda.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.chat.ChatUiState

/**
 * Both icons are decorative, with a null description, and are sized at 18dp. The name goes through
 * displaySafeText, and a null projectName falls back to "Choose project". Long names are
 * ellipsized.
 */
internal fun projectPickerLabel(
    state: State<ChatUiState>,
): @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_files),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Text(
        displaySafeText(state.value.projectName ?: "Choose project"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Icon(
        painter = painterResource(R.drawable.ic_chevron_down),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
