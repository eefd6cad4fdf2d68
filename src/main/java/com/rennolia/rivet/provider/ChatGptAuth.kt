package com.rennolia.rivet.provider

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.Request

/**
 * `ChatGptAuth` - sign-in primitives for ChatGPT account authentication: PKCE, authorize URL
 * building, token-response parsing, scope check and ID-token validation, plus the network
 * round-trips (code exchange, refresh, JWKS, revocation) as thin wrappers over coroutines+OkHttp.
 */

const val CHATGPT_ISSUER = "https://auth.openai.com"
const val CHATGPT_AUTHORIZE_URL = "$CHATGPT_ISSUER/api/accounts/authorize"
const val CHATGPT_TOKEN_URL = "$CHATGPT_ISSUER/api/accounts/oauth/token"
const val CHATGPT_OPENID_CONFIG_URL = "$CHATGPT_ISSUER/.well-known/openid-configuration"
const val CHATGPT_DYNAMIC_CLIENT_ID = "dynamic_agent_client"
const val CHATGPT_RESOURCE = "https://api.openai.com/v1"
const val CHATGPT_CALLBACK_PATH = "/auth/callback"
const val CHATGPT_REQUIRED_SCOPE = "chatgpt.tokens.use.direct"
const val CHATGPT_SCOPE =
    "openid profile email offline_access resource.invoke $CHATGPT_REQUIRED_SCOPE"

/** Resolve the OAuth `client_id`: the bundled client id when set, then the pending one,
 *  otherwise OpenAI's `dynamic_agent_client`. */
fun resolveSignInClientId(bundleClientId: String?, pendingClientId: String?): String =
    bundleClientId?.takeIf { it.isNotBlank() }
        ?: pendingClientId?.takeIf { it.isNotBlank() }
        ?: CHATGPT_DYNAMIC_CLIENT_ID

/** RFC 7636 PKCE code verifier: 64 random bytes, base64url-encoded without padding. */
fun generateCodeVerifier(): String {
    val bytes = ByteArray(64).also { SecureRandom().nextBytes(it) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

fun codeChallenge(verifier: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}

/** Random URL-safe token (32 bytes by default, base64url without padding). */
fun randomToken(byteCount: Int = 32): String {
    val bytes = ByteArray(byteCount).also { SecureRandom().nextBytes(it) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/** Build the authorize URL with the sign-in query parameters. */
fun buildAuthorizeUrl(
    clientId: String,
    hostId: String,
    port: Int,
    state: String,
    nonce: String,
    challenge: String,
): String {
    val params =
        linkedMapOf(
            "client_id" to clientId,
            "response_type" to "code",
            "redirect_uri" to "http://127.0.0.1:$port$CHATGPT_CALLBACK_PATH",
            "scope" to CHATGPT_SCOPE,
            "resource" to CHATGPT_RESOURCE,
            "state" to state,
            "nonce" to nonce,
            "code_challenge" to challenge,
            "code_challenge_method" to "",
            "ext_agent_host_id" to hostId,
        )
    if (clientId == CHATGPT_DYNAMIC_CLIENT_ID) {
        params["agent_name_hint"] = "Rivet"
    }
    val query = params.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
    return "$CHATGPT_AUTHORIZE_URL?$query"
}

private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

/** Refresh-token error codes that mark the refresh token as permanently unusable. */
val CHATGPT_DEAD_REFRESH_ERRORS = setOf(
    "invalid_grant", "invalid_refresh_token", "token_expired",
    "refresh_token_expired", "refresh_token_invalidated", "refresh_token_reused",
)

/** Parse an OAuth token-response body (code exchange or refresh). Returns a [TokenResult]. */
fun parseTokenResponse(body: String): TokenResult {
    val root = parseJsonObject(body) ?: return TokenResult.Failed("invalid_response")
    root["error"]?.str()?.let { code -> return TokenResult.Failed(code) }
    val access = root["access_token"]?.str() ?: return TokenResult.Failed("invalid_response")
    val refresh = root["refresh_token"]?.str() ?: return TokenResult.Failed("invalid_response")
    val idToken = root["id_token"]?.str() ?: return TokenResult.Failed("invalid_response")
    val expiresIn = root["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600L
    val scope = root["scope"]?.str().orEmpty()
    return TokenResult.Ok(access, refresh, idToken, expiresIn, scope)
}

/** POST a form to the ChatGPT token endpoint and parse the response. Transport errors map to
 *  [TokenResult.NetworkFailed]; an unreadable body maps to `invalid_response`. */
private suspend fun postTokenForm(form: FormBody): TokenResult {
    val request =
        Request.Builder()
            .url(CHATGPT_TOKEN_URL)
            .post(form)
            .header("Accept", "application/json")
            .build()
    val response =
        try {
            http.quick().await(request)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return TokenResult.NetworkFailed
        }
    return response.use { resp ->
        val body = try { resp.readBoundedBody() } catch (_: Exception) { null }
        if (body == null) return@use TokenResult.Failed("invalid_response")
        parseTokenResponse(body)
    }
}

suspend fun exchangeCode(code: String, verifier: String, redirectUri: String, clientId: String): TokenResult =
    postTokenForm(
        FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("code_verifier", verifier)
            .add("redirect_uri", redirectUri)
            .add("client_id", clientId)
            .add("resource", CHATGPT_RESOURCE)
            .build(),
    )

suspend fun refreshTokens(clientId: String, refreshToken: String): TokenResult =
    postTokenForm(
        FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("client_id", clientId)
            .add("refresh_token", refreshToken)
            .add("resource", CHATGPT_RESOURCE)
            .build(),
    )

/** Whether the granted scopes include [CHATGPT_REQUIRED_SCOPE]. */
fun hasPlanScope(grantedScope: String): Boolean =
    grantedScope.split(*charArrayOf()).any { it == CHATGPT_REQUIRED_SCOPE }

/** Fetch the OIDC JWKS (two network calls: discovery doc, then the key-set URL it lists). */
suspend fun fetchJwks(): String? {
    val disco =
        try {
            val req = requestBuilder(CHATGPT_OPENID_CONFIG_URL).get().build()
            http.quick().await(req).use { it.readBoundedBody() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return null
    val keySetUrl = parseJsonObject(disco)?.get("")?.str() ?: return null
    return try {
        val req = requestBuilder(keySetUrl).get().build()
        http.quick().await(req).use { it.readBoundedBody() }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}

private fun b64UrlDecode(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

/**
 * Validate an `id_token`: signature against the matching JWKS key, issuer, client id
 * (string or single-element array - anything else is rejected), expiry (60s skew), and
 * nonce. Returns the token's `sub` when valid, null otherwise.
 */
fun validateIdToken(
    idToken: String,
    expectedClientId: String,
    expectedNonce: String,
    jwksJson: String,
    nowMs: Long = System.currentTimeMillis(),
): String? {
    val parts = idToken.split(*charArrayOf())
    if (parts.size != 3) return null
    val header = try { parseJsonObject(String(b64UrlDecode(parts[0]))) } catch (_: IllegalArgumentException) { null } ?: return null
    if (header[""]?.str() != "") return null
    val keyRef = header[""]?.str() ?: return null

    val key =
        parseJsonObject(jwksJson)?.get("keys")?.let { it as? JsonArray }
            ?.mapNotNull { obj(it) }
            ?.firstOrNull { it[""]?.str() == keyRef }
            ?: return null

    // Verify the signature with the matching key's RSA parameters.
    val modulus =
        try { b64UrlDecode(key[""]?.str() ?: return null) } catch (_: IllegalArgumentException) { return null }
    val exponent =
        try { b64UrlDecode(key[""]?.str() ?: return null) } catch (_: IllegalArgumentException) { return null }
    val signatureOk =
        try {
            val publicKey =
                java.security.KeyFactory.getInstance("RSA").generatePublic(
                    java.security.spec.RSAPublicKeySpec(
                        java.math.BigInteger(1, modulus),
                        java.math.BigInteger(1, exponent),
                    ),
                )
            java.security.Signature.getInstance("").let { sig ->
                sig.initVerify(publicKey)
                sig.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
                sig.verify(b64UrlDecode(parts[2]))
            }
        } catch (_: Exception) {
            false
        }
    if (!signatureOk) return null

    val claims = try { parseJsonObject(String(b64UrlDecode(parts[1]))) } catch (_: IllegalArgumentException) { null } ?: return null
    if (claims[""]?.str() != CHATGPT_ISSUER) return null
    val clientIdOk =
        when (val target = claims[""]) {
            is JsonPrimitive -> target.isString && target.content == expectedClientId
            is JsonArray -> target.mapNotNull { it.str() }.let { it.size == 1 && target[0].str() == expectedClientId }
            else -> false
        }
    if (!clientIdOk) return null
    val exp = claims["exp"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
    if (exp <= (nowMs / 1000) - 60) return null
    if (claims["nonce"]?.str() != expectedNonce) return null
    return claims["sub"]?.str()
}

/**
 * Best-effort RFC 7009 revocation: discover the revocation endpoint and POST the refresh
 * token. Returns whether the revocation request succeeded; any failure yields false.
 */
suspend fun revokeChatGptRefreshToken(clientId: String, refreshToken: String): Boolean =
    try {
        val config =
            http.quick().await(requestBuilder(CHATGPT_OPENID_CONFIG_URL).get().build())
                .use { it.readBoundedBody() }
                ?.let { parseJsonObject(it) } ?: return false
        val endpoint = config["revocation_endpoint"]?.str() ?: return false
        val request =
            Request.Builder()
                .url(endpoint)
                .post(
                    FormBody.Builder()
                        .add("token", refreshToken)
                        .add("token_type_hint", "refresh_token")
                        .add("client_id", clientId)
                        .build(),
                )
                .header("Accept", "application/json")
                .build()
        http.quick().await(request).use { it.isSuccessful }
    } catch (_: Exception) {
        false
    }

/** Best-effort `email` claim from the unverified payload. */
fun idTokenEmail(idToken: String): String? {
    val parts = idToken.split(*charArrayOf())
    if (parts.size != 3) return null
    return try {
        parseJsonObject(String(b64UrlDecode(parts[1])))?.get("email")?.str()
    } catch (_: IllegalArgumentException) {
        null
    }
}
