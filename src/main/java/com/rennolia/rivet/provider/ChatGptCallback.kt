/*
 * A when over these four sealed cases can be exhaustive without an else branch.
 */
package com.rennolia.rivet.provider

/** Outcome of the ChatGPT login callback. */
sealed interface ChatGptCallback {
    data class Code(val code: String, val state: String, val clientId: String, val scope: String) : ChatGptCallback
    /**
     * The state may be null here, unlike in Code.
     */
    data class Error(val error: String, val state: String?) : ChatGptCallback
    data object Timeout : ChatGptCallback
    data object Cancelled : ChatGptCallback
}
