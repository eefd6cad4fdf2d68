package com.rennolia.rivet

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper and the composition until [condition], checked on the UI thread, holds:
 * under Robolectric, waitUntil does not run the looper.
 */
fun ComposeTestRule.waitFor(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runOnIdle(condition)) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Waits until a node that [matcher] matches shows, in the merged or the unmerged tree. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 20_000) =
    waitFor(matcher.description, timeoutMillis) {
        listOf(false, true).any { onAllNodes(matcher, useUnmergedTree = it).fetchSemanticsNodes().isNotEmpty() }
    }
