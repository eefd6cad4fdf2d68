package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** List item with the "Updates" heading followed by the updates section. */
internal fun updatesItem(versionName: String): @Composable LazyItemScope.() -> Unit = {
    SectionHeading("Updates", Modifier.padding(top = 24.dp))
    UpdatesSection(versionName)
}
