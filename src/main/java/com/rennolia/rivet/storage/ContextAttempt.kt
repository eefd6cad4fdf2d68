/*
 * Holds one attempt's reason, estimate source, before and after token counts, provider, model and
 * optional failure.
 */
package com.rennolia.rivet.storage

data class ContextAttempt(
    val reason: String, val estimateSource: String, val beforeTokens: Long, val afterTokens: Long?,
    val providerId: String, val model: String, val failure: String? = null,
)
