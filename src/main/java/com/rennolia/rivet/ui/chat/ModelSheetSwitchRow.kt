/*
 * Builds the model sheet's title row, with the switch-model title on the left and a close icon
 * button on the right. DismissHeader remembers one holder per onClose callback and renders its
 * Content inside a lazy item.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.rennolia.rivet.R

class ModelSheetSwitchRow(
    private val onClose: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title the width left after the icon button. A long label is
            // then ellipsized on one line instead of pushing the button off the row.
            Text(
                text = stringResource(R.string.model_switch),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = onClose) {
                // The accessibility label comes from R.string.close.
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
            }
        }
    }
}

/** The sheet's title row with its close button. */
@Composable
internal fun LazyItemScope.DismissHeader(onClose: () -> Unit) {
    // Keyed on onClose, so a new lambda instance yields a new holder and the button calls the
    // latest callback.
    with(remember(onClose) { ModelSheetSwitchRow(onClose) }) { Content() }
}
