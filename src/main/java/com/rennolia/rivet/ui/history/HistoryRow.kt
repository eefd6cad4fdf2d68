/*
 * One row of the conversation history list, built only from the values and callbacks it is given,
 * with no state of its own beyond a cached date string. Two flags gate input separately.
 * openEnabled controls the tap on the title area, and actionsEnabled controls the pin, rename and
 * delete buttons. Pinning and the current conversation change only how the row looks: the pin icon
 * and its colour, and the title's weight and caption.
 */
package com.rennolia.rivet.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.storage.CodingSessionHeader
import java.text.DateFormat
import java.util.Date

/**
 * One conversation in the history list: its title and last update (tap opens it), then pin,
 * rename and delete. [embedded] drops the outer padding when the list sits inside another surface.
 */
@Composable
internal fun HistoryRow(
    session: CodingSessionHeader,
    isCurrent: Boolean,
    openEnabled: Boolean,
    embedded: Boolean,
    onOpen: () -> Unit,
    onPinToggle: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    actionsEnabled: Boolean,
) {
    // Formatting uses the default locale's short date and time style, and is redone only when
    // updatedAt changes. Date(long) reads updatedAt as milliseconds since the epoch.
    val updated = remember(session.updatedAt) {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(session.updatedAt))
    }
    // Embedded rows get no horizontal padding. Both kinds keep 4 dp of vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (embedded) 0.dp else 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the three icon buttons leave, so the
        // buttons stay at the end. The padding sits inside the clickable, so the padded area is
        // part of the tap target.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(enabled = openEnabled, onClick = onOpen)
                .padding(vertical = 8.dp),
        ) {
            // A long title is cut to one line with an ellipsis. The current conversation is drawn
            // in semi-bold.
            Text(
                session.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For the current conversation the caption becomes "Current · <date>", for example
            // "Current · 3/4/25, 9:12 AM".
            Text(
                if (isCurrent) "Current · $updated" else updated,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Icon, description and tint all follow session.pinned. The tap only calls onPinToggle, so
        // the icon changes only once the caller passes in an updated session.
        IconButton(onClick = onPinToggle, enabled = actionsEnabled) {
            Icon(
                painter = painterResource(if (session.pinned) R.drawable.ic_pin_filled else R.drawable.ic_pin),
                contentDescription = if (session.pinned) "Unpin" else "Pin",
                tint = if (session.pinned) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onBackground
                },
            )
        }
        // Rename and delete only report the tap. Any dialog or confirmation is up to the caller.
        IconButton(onClick = onRename, enabled = actionsEnabled) {
            Icon(painter = painterResource(R.drawable.ic_edit), contentDescription = "Rename")
        }
        IconButton(onClick = onDelete, enabled = actionsEnabled) {
            Icon(painter = painterResource(R.drawable.ic_delete), contentDescription = "Delete")
        }
    }
}
