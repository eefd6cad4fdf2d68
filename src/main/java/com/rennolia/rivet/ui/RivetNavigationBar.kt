/*
 * Renders the bottom bar from the fixed barItems list, one item per entry in list order. Selection
 * maps screens reached through Settings onto the Settings item, and every click reports the tapped
 * destination, even one that is already selected.
 */
package com.rennolia.rivet.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.rennolia.rivet.R

/** Destinations the bar offers, in order, with their icons and labels. */
private val barItems = listOf(
    Triple(RivetDestination.Chat, R.drawable.ic_send, "Chat"),
    Triple(RivetDestination.History, R.drawable.ic_history, "History"),
    Triple(RivetDestination.Processes, R.drawable.ic_processes, "Processes"),
    Triple(RivetDestination.Settings, R.drawable.ic_settings, "Settings"),
)

/**
 * Bottom navigation bar. Appearance, About and Providers open from Settings, so Settings shows as
 * selected for them.
 */
@Composable
fun RivetNavigationBar(
    selected: RivetDestination,
    onDestinationSelected: (RivetDestination) -> Unit,
) {
    // Appearance, About and Providers have no bar item, so without this mapping no item would show
    // as selected on those screens.
    val highlighted = when (selected) {
        RivetDestination.Appearance, RivetDestination.About, RivetDestination.Providers ->
            RivetDestination.Settings
        else -> selected
    }
    NavigationBar {
        barItems.forEach { (destination, icon, label) ->
            NavigationBarItem(
                selected = highlighted == destination,
                onClick = { onDestinationSelected(destination) },
                icon = { Icon(painterResource(icon), contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
