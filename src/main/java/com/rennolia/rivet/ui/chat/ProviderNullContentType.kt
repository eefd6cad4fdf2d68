package com.rennolia.rivet.ui.chat

// Default content type for the provider rows: always null.
private object ProviderNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every provider row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
