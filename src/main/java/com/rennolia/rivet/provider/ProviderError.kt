/*
 * Models each way a provider request can fail as one sealed exception hierarchy, each subclass
 * holding its case's data. The Exception message is a short technical label. text() builds the
 * user-facing sentence and appends the provider's own detail through said() where a subclass keeps
 * one.
 */
package com.rennolia.rivet.provider

/** Formats the provider's own error detail as a message suffix, or an empty string
 *  when there is no detail. */
internal fun said(detail: String?): String =
    if (detail.isNullOrBlank()) "" else " The provider said: \"$detail\""

/** A failed provider request; [text] is the message shown to the user. */
sealed class ProviderError(message: String) : Exception(message) {
    abstract fun text(): String

    class Unauthorized(val detail: String? = null) : ProviderError("unauthorized") {
        override fun text() = "The provider refused the API key. Check the key in the provider settings.${said(detail)}"
    }

    class RateLimited(val detail: String? = null) : ProviderError("rate limited") {
        override fun text() = "The provider is limiting requests right now. Wait a moment, then retry.${said(detail)}"
    }

    class UnsupportedEndpoint(val detail: String? = null) : ProviderError("unsupported endpoint") {
        override fun text() = "The provider does not offer this endpoint. Check the base URL.${said(detail)}"
    }

    /**
     * The code appears in both the exception message and text(); 503 gives the message "HTTP 503".
     */
    class Http(val code: Int, val detail: String? = null) : ProviderError("HTTP $code") {
        override fun text() = "The provider answered with an error (HTTP $code).${said(detail)}"
    }

    /**
     * The detail goes only into the exception message, never into text(); with a null detail the
     * message is "unreachable".
     */
    class Unreachable(detail: String? = null) : ProviderError(detail ?: "unreachable") {
        override fun text() = "Couldn't reach the provider. Check the base URL and your connection."
    }

    /**
     * phase appears only in the exception message, as "timeout: " followed by the phase.
     */
    class Timeout(val phase: String) : ProviderError("timeout: $phase") {
        override fun text() = "The provider took too long to answer. Retry in a moment."
    }

    class InvalidBaseUrl(val url: String) : ProviderError("invalid base URL") {
        override fun text() = "The provider's base URL is not valid. Check it in the provider settings."
    }

    /**
     * Unlike the optional details elsewhere, detail is required and always shown in parentheses,
     * even when blank.
     */
    class InvalidResponse(val detail: String) : ProviderError(detail) {
        override fun text() = "The provider sent a response Rivet couldn't read ($detail)."
    }

    class ResponseTooLarge : ProviderError("response too large") {
        override fun text() = "The provider's response was too large."
    }

    /** The reply stopped early; on a length cut, [text] and [toolCalls] hold what arrived. */
    class IncompleteGeneration(
        val reason: String,
        val text: String = "",
        val toolCalls: List<com.rennolia.rivet.agent.AgentToolCall> = emptyList(),
    ) : ProviderError("incomplete: $reason") {
        /**
         * Matches the stop reasons for an output-length cut exactly and case-sensitively, so
         * "MAX_TOKENS" is listed apart from "max_tokens"; any other reason counts as a plain early
         * stop.
         */
        val isLengthCut get() = reason in listOf("max_output_tokens", "max_tokens", "length", "MAX_TOKENS")

        override fun text() = if (isLengthCut) "The reply reached the model's output limit before it was complete."
        else "The reply stopped before it was complete. Retry to send it again."
    }

    class UsageLimit : ProviderError("usage limit") {
        override fun text() = "You've reached your plan's usage limit. Try again later."
    }

    /**
     * code is kept for callers but is used in neither text() nor the exception message.
     */
    class Provider(val detail: String, val code: String? = null) : ProviderError(detail) {
        override fun text() = "The provider reported an error.${said(detail)}"
    }
}
