/*
 * Supplies the per-row content for a lazy list of provider types. The returned lambda reads
 * items[index] and draws a full-width clickable row with the type's display name, a trailing
 * chevron and a divider at 20% alpha below it. A click runs a NewProviderAction built from
 * onNewProvider and that type.
 */
package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.rennolia.rivet.R
import com.rennolia.rivet.provider.ProviderType

/**
 * The index must fall within items, so the list's item count has to equal items.size. The click
 * action is remembered with onNewProvider and providerType as keys, so recomposition reuses it
 * until either of them changes.
 */
internal fun newProviderItemContent(
    items: List<ProviderType>,
    onNewProvider: (ProviderType) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val providerType = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(onNewProvider, providerType) { NewProviderAction(onNewProvider, providerType) },
                    )
                    .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name all width left over, which pushes the chevron to the row's
            // end.
            Text(
                text = typeDisplayName(providerType),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null contentDescription keeps the chevron out of accessibility announcements.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.2f))
}
