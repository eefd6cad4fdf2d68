package com.rennolia.rivet.provider

import com.rennolia.rivet.storage.SecretStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

// Serializes ChatGPT access-token refreshes within this process.
private val chatGptRefreshMutex = Mutex()

private val bundleJson = Json { ignoreUnknownKeys = true }

/**
 * Returns a usable ChatGPT access token for [config], refreshing it under
 * [chatGptRefreshMutex] when it has expired.
 * Returns null when the bundle is absent, the refresh fails, or the refreshed
 * bundle can't be stored.
 *
 * Double-checked: the secret is re-read inside the lock, so a caller that was
 * waiting on another's in-flight refresh picks up the already-written token
 * instead of refreshing again.
 */
internal suspend fun resolveChatGptAccessToken(
    secrets: SecretStore,
    config: ProviderConfig,
): String? {
    val current = decodeBundle(secrets.oauthBundle(config.id)) ?: return null
    if (!current.accessTokenExpired()) return current.accessToken
    chatGptRefreshMutex.withLock {
        val bundle = decodeBundle(secrets.oauthBundle(config.id)) ?: current
        if (!bundle.accessTokenExpired()) return bundle.accessToken
        val refreshed = refreshBundle(bundle) ?: return null
        val blob = try {
            bundleJson.encodeToString(ChatGptBundle.serializer(), refreshed)
        } catch (_: Exception) {
            return null
        }
        if (!secrets.saveOAuthBundle(config.id, blob)) return null
        return refreshed.accessToken
    }
}

private fun decodeBundle(json: String?): ChatGptBundle? = json?.let {
    try {
        bundleJson.decodeFromString(ChatGptBundle.serializer(), it)
    } catch (_: Exception) {
        null
    }
}
