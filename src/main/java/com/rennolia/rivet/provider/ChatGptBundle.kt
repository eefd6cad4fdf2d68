package com.rennolia.rivet.provider

import kotlinx.serialization.Serializable

/**
 * Snapshot of the OAuth tokens for one ChatGPT login.
 */
@Serializable
data class ChatGptBundle(
    val clientId: String,
    val accessToken: String,
    val refreshToken: String,
    val idToken: String,
    val expiresInSec: Long,
    val savedAtMs: Long,
    val scopes: List<String>,
    val sub: String,
    val email: String?,
) {
    /** True once the access token is within 60 seconds of its expiry. */
    fun accessTokenExpired(nowMs: Long = System.currentTimeMillis()): Boolean =
        nowMs >= savedAtMs + (expiresInSec - 60).coerceAtLeast(0L) * 1000
}
