/*
 * Scrolls the list down by emitted pixel deltas while followBottom is set, and raises
 * programmaticScroll during each scroll.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MessageListScroller(
    private val listState: LazyListState,
    private val followBottom: MutableState<Boolean>,
    private val programmaticScroll: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (!followBottom.value) {
            return
        }
        // Zero or negative deltas, and deltas that arrive mid-scroll, are dropped rather than
        // queued, so an emit of 48 scrolls 48 px only when the list is at rest.
        if (value > 0 && !listState.isScrollInProgress) {
            programmaticScroll.value = true
            try {
                listState.scrollBy(value.toFloat())
            } finally {
                programmaticScroll.value = false
            }
        }
    }
}
