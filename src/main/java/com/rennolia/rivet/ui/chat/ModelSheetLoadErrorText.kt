/*
 * Shows a load error as small error-colored text under the provider list, cut to two lines with an
 * ellipsis.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class ModelSheetLoadErrorText(
    private val loadError: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = loadError,
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A fetch or connection-test failure under the provider list. */
@Composable
internal fun LazyItemScope.FetchErrorRow(loadError: String) {
    // Unlike the other rows, this holder is not remembered: a fresh one wraps each recomposition's
    // loadError, so the text always matches the current string.
    with(ModelSheetLoadErrorText(loadError)) { Content() }
}
