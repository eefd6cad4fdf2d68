package com.rennolia.rivet.provider

/** Formats the provider's own error detail as a message suffix, or an empty string
 *  when there is no detail. */
internal fun said(detail: String?): String =
    if (detail.isNullOrBlank()) "" else " The provider said: \"$detail\""

/** A failed provider request; [text] is the message shown to the user. */
sealed class ProviderError(message: String) : Exception(message) {
    /** The user-facing message. */
    abstract fun text(): String

    /** The provider refused the key (HTTP 401/403). */
    class Unauthorized(val detail: String? = null) : ProviderError("unauthorized") {
        override fun text() = "The provider refused the API key. Check the key in the provider settings.${said(detail)}"
    }

    /** Too many requests (HTTP 429). */
    class RateLimited(val detail: String? = null) : ProviderError("rate limited") {
        override fun text() = "The provider is limiting requests right now. Wait a moment, then retry.${said(detail)}"
    }

    /** The endpoint does not exist on this provider (HTTP 404/405). */
    class UnsupportedEndpoint(val detail: String? = null) : ProviderError("unsupported endpoint") {
        override fun text() = "The provider does not offer this endpoint. Check the base URL.${said(detail)}"
    }

    /** Any other unsuccessful HTTP status. */
    class Http(val code: Int, val detail: String? = null) : ProviderError("HTTP $code") {
        override fun text() = "The provider answered with an error (HTTP $code).${said(detail)}"
    }

    /** The provider could not be reached. */
    class Unreachable(detail: String? = null) : ProviderError(detail ?: "unreachable") {
        override fun text() = "Couldn't reach the provider. Check the base URL and your connection."
    }

    /** No answer or no progress in time; [phase] says which wait ran out. */
    class Timeout(val phase: String) : ProviderError("timeout: $phase") {
        override fun text() = "The provider took too long to answer. Retry in a moment."
    }

    /** The base URL is not a usable http(s) URL. */
    class InvalidBaseUrl(val url: String) : ProviderError("invalid base URL") {
        override fun text() = "The provider's base URL is not valid. Check it in the provider settings."
    }

    /** The answer could not be read. */
    class InvalidResponse(val detail: String) : ProviderError(detail) {
        override fun text() = "The provider sent a response Rivet couldn't read ($detail)."
    }

    /** The answer was larger than Rivet accepts. */
    class ResponseTooLarge : ProviderError("response too large") {
        override fun text() = "The provider's response was too large."
    }

    /**
     * The reply stopped before it was complete; on a length cut, [text] and [toolCalls] hold what
     * arrived.
     */
    class IncompleteGeneration(
        val reason: String,
        val text: String = "",
        val toolCalls: List<com.rennolia.rivet.agent.AgentToolCall> = emptyList(),
    ) : ProviderError("incomplete: $reason") {
        /** True when the reply hit the output token limit. */
        val isLengthCut: Boolean
            get() = reason == "max_output_tokens" || reason == "max_tokens" || reason == "length" ||
                reason == "MAX_TOKENS"

        override fun text() = if (isLengthCut) {
            "The reply reached the model's output limit before it was complete."
        } else {
            "The reply stopped before it was complete. Retry to send it again."
        }
    }

    /** The plan's usage limit is reached. */
    class UsageLimit : ProviderError("usage limit") {
        override fun text() = "You've reached your plan's usage limit. Try again later."
    }

    /** An error the provider reported inside the stream. */
    class Provider(val detail: String, val code: String? = null) : ProviderError(detail) {
        override fun text() = "The provider reported an error.${said(detail)}"
    }
}
