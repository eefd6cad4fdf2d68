/*
 * Draws the appearance part of a settings list: one radio row per theme, an intensity slider shown
 * only for Rose, a Usage button and an optional error line. The caller owns the state. themeMode
 * and themeSaving decide which row is selected and whether the rows respond. The slider writes
 * selectedIntensity on each change and sends a preview, then sends one commit when the drag ends.
 */
package com.rennolia.rivet.ui.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.ui.RivetThemeMode
import com.rennolia.rivet.ui.chat.displaySafeText
import kotlin.math.roundToInt

/**
 * themeMode, appearanceError and themeSaving are plain values, so the UI shows a change in them
 * only when a new instance is built. selectedIntensity and showUsage are Compose state that this
 * code writes back into.
 */
internal class SettingsAppearanceItem(
    private val themeMode: RivetThemeMode,
    private val selectedIntensity: MutableIntState,
    private val onRoseIntensityPreview: (Int) -> Unit,
    private val onRoseIntensityCommit: (Int) -> Unit,
    private val showUsage: MutableState<Boolean>,
    private val appearanceError: String?,
    private val themeSaving: Boolean,
    private val onThemeChange: (RivetThemeMode) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeading("Appearance", Modifier.padding(top = 24.dp))
        Text(
            "Theme",
            style = MaterialTheme.typography.titleSmall
        )
        // Each theme gets its own row, and the whole row is the click target, so tapping the label
        // also picks that theme. While themeSaving is true, every row ignores taps.
        RivetThemeMode.entries.forEach { option ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = option == themeMode,
                        enabled = !themeSaving,
                        role = Role.RadioButton,
                        onClick = { onThemeChange(option) }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null, so the button takes no input itself. The Row's selectable
                // modifier is the only click handler and the only accessibility node for this
                // choice.
                RadioButton(
                    selected = option == themeMode,
                    onClick = null,
                    enabled = !themeSaving
                )
                Text(
                    option.name,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        // The intensity controls appear only while Rose is the active theme. selectedIntensity is
        // left as it is while they are hidden.
        if (themeMode == RivetThemeMode.Rose) {
            Text(
                "Rose intensity",
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                "Adjust Rivet's colors. Device brightness stays the same.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The range 70..100 with 5 steps snaps to 70, 75, 80, 85, 90, 95 and 100, and
            // roundToInt turns a snapped 85.0 into 85. Each change writes the state and sends a
            // preview. The commit callback fires once when the gesture ends, carrying the last
            // value written.
            Slider(
                value = selectedIntensity.intValue.toFloat(),
                onValueChange = { nextValue ->
                    selectedIntensity.intValue = nextValue.roundToInt()
                    onRoseIntensityPreview(selectedIntensity.intValue)
                },
                modifier = Modifier.semantics {
                    contentDescription = "Rose intensity"
                },
                valueRange = 70f..100f,
                steps = 5,
                onValueChangeFinished = {
                    onRoseIntensityCommit(selectedIntensity.intValue)
                }
            )
            // End labels for the slider: Dim sits at the 70 end and Original at the 100 end.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "Dim",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "Original",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The button only sets showUsage to true, and clearing it is left to whatever reads that
        // state.
        TextButton(
            onClick = { showUsage.value = true }
        ) {
            Text("Usage")
        }
        // The error line appears only when appearanceError is non-null.
        if (appearanceError != null) {
            Text(
                displaySafeText(appearanceError),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
