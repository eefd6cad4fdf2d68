/*
 * Drives MainActivity from launch through Compose semantics under Robolectric. Each check finds a
 * node by its visible text, a click goes to the first clickable match, and Back is sent through
 * the activity's back dispatcher. The single test first walks the top-level destinations, then the
 * Settings pages, and returns to the chat after each one.
 */
package com.rennolia.rivet

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the app's start: the Chat screen shows, each destination opens, and Back returns to Chat. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun chatShown() = compose.onNodeWithText("Ask Rivet…").assertExists()

    /**
     * A label can match more than one node, so only clickable nodes count and the first of them is
     * clicked.
     */
    private fun open(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()

    private fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Lets recomposition settle so the next assertion sees the screen that Back led to.
        compose.waitForIdle()
    }

    @Test
    fun everyDestinationOpensAndBackReturnsToChat() {
        chatShown()
        for ((item, shown) in listOf("History" to "History", "Processes" to "No commands or previews are running.", "Settings" to "Providers")) {
            open(item)
            compose.onAllNodes(hasText(shown)).onFirst().assertExists()
            back()
            chatShown()
        }
        // Each page is reached through Settings, yet a single Back must land on the chat and not
        // on Settings; the substring match lets "Version 1.0" sit inside longer text.
        for ((item, shown) in listOf("Providers" to "Add provider", "Appearance" to "Theme", "Activity" to "No commands or previews are running.", "About" to "Version 1.0")) {
            open("Settings")
            open(item)
            compose.onAllNodes(hasText(shown, substring = true)).onFirst().assertExists()
            back()
            chatShown()
        }
    }
}
