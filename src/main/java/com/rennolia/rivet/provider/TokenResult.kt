package com.rennolia.rivet.provider

/** Outcome of a token request (code exchange or refresh) to the ChatGPT token endpoint. */
sealed interface TokenResult {
    /** The tokens granted; [expiresIn] is in seconds, [scope] as the server wrote it. */
    data class Ok(
        val accessToken: String,
        val refreshToken: String,
        val idToken: String,
        val expiresIn: Long,
        val scope: String,
    ) : TokenResult

    /** The server refused, or answered with something unreadable; [code] is its error code. */
    data class Failed(val code: String) : TokenResult

    /** The request did not reach the server or its answer did not come back. */
    data object NetworkFailed : TokenResult
}
