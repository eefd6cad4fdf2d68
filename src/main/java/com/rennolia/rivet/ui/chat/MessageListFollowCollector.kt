/*
 * Collects (scrolling, atBottom, dragging) snapshots into the shared followBottom flag that
 * MessageListScroller checks.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MessageListFollowCollector(
    private val followBottom: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val (scrolling, atBottom, dragging) = value
        // Only scrolling that isn't a drag updates the flag, and idle or dragging snapshots keep
        // its last value.
        if (scrolling && !dragging) {
            followBottom.value = atBottom
        }
    }
}
