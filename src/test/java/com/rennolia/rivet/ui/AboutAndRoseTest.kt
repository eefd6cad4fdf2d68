/*
 * Drives MainActivity under Robolectric through the Compose test APIs to check two Settings flows.
 * The About test finds the version text and scrolls to the support link. It taps the link and
 * checks the view intent the shadow application recorded, then taps the UPI entry and reads what
 * landed on the system clipboard. The Rose test selects the theme, moves the intensity slider and
 * checks that the status bar colour changes. It then waits for the stored appearance to match and
 * recreates the activity to see the slider read back 80.
 */
package com.rennolia.rivet.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.rennolia.rivet.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.rennolia.rivet.waitFor

/** About shows the version and its support links work; the Rose intensity recolours and is kept. */
@RunWith(RobolectricTestRunner::class)
class AboutAndRoseTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context get() = compose.activity.applicationContext

    /**
     * Clicks the first clickable node whose text equals the label; onFirst keeps duplicates, such
     * as a navigation item and a heading sharing text, from failing the lookup.
     */
    private fun open(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()

    @Test
    fun aboutShowsTheVersionAndItsSupportLinks() {
        open("Settings")
        open("About")
        compose.onNode(hasText("Version 1.0")).assertExists()

        // Nodes out of view may not be in the semantics tree yet, so the link is scrolled to
        // before it is clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Buy me a coffee"))
        open("Buy me a coffee")
        // nextStartedActivity returns the oldest intent Robolectric recorded, or null if the click
        // started nothing, in which case the next line fails.
        val started = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.buymeacoffee.com/exampledev", started.dataString)

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("UPI"))
        open("UPI")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The !! fails the test at once if the tap put nothing on the clipboard.
        assertEquals("exampleuser@fam", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun roseIntensityRecoloursAndIsKept() {
        open("Settings")
        open("Appearance")
        compose.onNode(hasText("Rose") and isSelectable()).performClick()
        compose.waitForIdle()
        // Captured with Rose at its starting intensity, which the appearance store's test shows is
        // 100, so any other intensity should give a different colour.
        val fullColour = compose.activity.window.statusBarColor

        val slider = hasContentDescription("Rose intensity")
        // Invokes the slider's SetProgress action with 80f directly, with no touch input.
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        compose.waitForIdle()
        assertNotEquals(fullColour, compose.activity.window.statusBarColor)
        // The save is asynchronous, so this polls for up to 10 000 ms, blocking on the store
        // flow's first emission each time.
        compose.waitFor("the condition", 10_000) {
            runBlocking { AppearanceStore(context).appearance.first() } == RivetAppearance(80, RivetThemeMode.Rose)
        }

        // Recreation rebuilds the activity and its composition, so the check below reads the
        // slider from a fresh screen.
        compose.activityRule.scenario.recreate()

        compose.waitFor("the condition", 10_000) {
            // Any slider node whose current progress is exactly 80 satisfies the wait.
            compose.onAllNodes(slider).fetchSemanticsNodes().any {
                it.config[SemanticsProperties.ProgressBarRangeInfo].current == 80f
            }
        }
    }
}
