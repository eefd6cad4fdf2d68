/*
 * Adapts a per-provider content type function into a lookup by index in items.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.provider.ProviderConfig

private class ProviderItemContentType(private val contentType: (ProviderConfig) -> Any?, private val items: List<ProviderConfig>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
