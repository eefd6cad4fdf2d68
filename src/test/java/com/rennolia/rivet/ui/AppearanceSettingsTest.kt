/*
 * Exercises the Settings screens of MainActivity under Robolectric, each test navigating by
 * clicking labelled nodes. Every test then checks both what the UI shows as selected and what a
 * fresh AppearanceStore or AutonomyStore reads back. One test recreates the activity to show that
 * the chosen theme survives. Another turns DataStore's temporary file path into a non-empty
 * directory so the next save fails, and expects an error message with Dark restored in both the UI
 * and the store. The last checks that Yolo first shows a confirmation and only changes the stored
 * mode after Enable.
 */
package com.rennolia.rivet.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.preferencesDataStoreFile
import com.rennolia.rivet.MainActivity
import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.storage.AutonomyStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.rennolia.rivet.waitFor

/** Settings > Appearance from the app's start: the chosen theme is kept, and a failed save is undone. */
@RunWith(RobolectricTestRunner::class)
class AppearanceSettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context get() = compose.activity.applicationContext

    private fun open(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()

    /**
     * Requiring isSelectable picks the theme option row rather than any other text with the same
     * name.
     */
    private fun themeRow(name: String) = hasText(name) and isSelectable()

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.waitFor(matcher, 10_000)

    /**
     * Builds a new store each call and blocks for its first emission, so the result is what is
     * persisted, not UI state.
     */
    private fun storedTheme() = runBlocking { AppearanceStore(context).appearance.first().themeMode }

    @Test
    fun chosenThemeIsStillChosenAfterRecreation() {
        open("Settings")
        open("Appearance")
        // Dark is the starting theme before anything is chosen.
        compose.onNode(themeRow("Dark")).assertIsSelected()
        compose.onNode(themeRow("Rose")).performClick()
        compose.onNode(themeRow("Rose")).assertIsSelected()
        compose.waitFor("the condition", 10_000) { storedTheme() == RivetThemeMode.Rose }

        compose.activityRule.scenario.recreate()

        // After recreation the screen may not be composed yet, so this waits for a selected Rose
        // row rather than asserting at once.
        waitFor(themeRow("Rose") and isSelected())
        compose.onNode(themeRow("Dark")).assertExists()
    }

    @Test
    fun failedThemeSavePutsTheStoredThemeBack() {
        open("Settings")
        open("Appearance")
        // A directory where DataStore writes its scratch file makes the next save fail.
        val scratch = File(context.preferencesDataStoreFile("appearance").absolutePath + ".tmp")
        scratch.mkdirs()
        // The file inside keeps the directory non-empty.
        File(scratch, "blocker").writeText("x")

        compose.onNode(themeRow("Black")).performClick()

        waitFor(hasText("Rivet couldn't save this setting. Try again."))
        // Both the visible selection and the stored value must be back at Dark after the failure.
        compose.onNode(themeRow("Dark")).assertIsSelected()
        assertEquals(RivetThemeMode.Dark, storedTheme())
    }

    @Test
    fun yoloAsksForConfirmationInSettings() {
        open("Settings")
        open("Providers")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Yolo"))
        open("Yolo")
        waitFor(hasText("Enable YOLO Mode?"))
        // Showing the dialog alone must leave the stored mode at Ask.
        assertEquals(AutonomyMode.Ask, runBlocking { AutonomyStore(context).mode.first() })

        open("Enable")
        compose.waitFor("the condition", 10_000) { runBlocking { AutonomyStore(context).mode.first() } == AutonomyMode.Yolo }
    }
}
