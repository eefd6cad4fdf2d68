/*
 * Maps a list index to the key that the given function gives that model.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.provider.ModelInfo

private class ModelItemKey(private val key: (ModelInfo) -> Any, private val items: List<ModelInfo>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
