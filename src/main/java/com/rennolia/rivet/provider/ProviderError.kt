package com.rennolia.rivet.provider

/** Formats the provider's own error detail as a message suffix, or an empty string
 *  when there is no detail. */
internal fun said(detail: String?): String =
    if (detail.isNullOrBlank()) "" else " The provider said: \"$detail\""
