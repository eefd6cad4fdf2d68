/*
 * Pairs a success flag with a message in an immutable value type.
 */
package com.rennolia.rivet.ui.provider

data class TestUi(
    val ok: Boolean,
    val message: String,
)
