/*
 * Pairs a nullable token count with a string naming its source.
 */
package com.rennolia.rivet.storage

data class ContextEstimate(val tokens: Long?, val source: String)
