/*
 * Maps a list index to the key that the given function gives that provider.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.provider.ProviderConfig

private class ProviderItemKey(private val key: (ProviderConfig) -> Any, private val items: List<ProviderConfig>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
