/*
 * Adapts a per-model content type function into a lookup by index in items.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.provider.ModelInfo

private class ModelItemContentType(private val contentType: (ModelInfo) -> Any?, private val items: List<ModelInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
