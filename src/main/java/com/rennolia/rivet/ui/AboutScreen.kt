/*
 * Builds the About page as a full-height column: a header whose back arrow calls onOpenSettings,
 * then a lazy list with three items. Those items are the app name with the version line, an
 * updates item built from the same versionName, and a support heading followed by the support
 * section. The screen holds no state of its own; it draws only from its two parameters and string
 * resources.
 */
package com.rennolia.rivet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.ui.provider.SectionHeading
import com.rennolia.rivet.ui.provider.SupportSection
import com.rennolia.rivet.ui.provider.updatesItem

/** The About destination: the version, updates and support. */
@Composable
fun AboutScreen(versionName: String, onOpenSettings: () -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenHeader(title = "About", onBack = onOpenSettings)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 24.dp),
        ) {
            item {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.provider_hint_version, versionName),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // updatesItem builds the item's content from versionName, and its result is handed
            // over as the content lambda rather than being called inside an item block.
            item(content = updatesItem(versionName))
            item {
                SectionHeading(stringResource(R.string.support_heading), Modifier.padding(top = 24.dp))
                SupportSection()
            }
        }
    }
}
