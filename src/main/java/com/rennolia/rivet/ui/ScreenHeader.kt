/*
 * Draws the header shared by settings pages: a row with a back icon button and the title in
 * titleLarge, then a divider at 28% of onBackground. The divider sits outside the row, so the
 * calling layout places it; inside a Column it falls below the row.
 */
package com.rennolia.rivet.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R

/** Header row of a settings page: back to [onBack], then [title]. */
@Composable
internal fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            // The description gives screen readers a label for this icon-only button.
            Icon(painterResource(R.drawable.ic_back), contentDescription = "Back")
        }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.28f))
}
