/*
 * Content-type function that returns null for every item, so items never differ by type.
 */
package com.rennolia.rivet.ui.provider

private object DefaultItemContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
