/*
 * Holds the pass or fail outcome of a check and its message.
 */
package com.rennolia.rivet.provider

data class TestResult(val ok: Boolean, val message: String)
