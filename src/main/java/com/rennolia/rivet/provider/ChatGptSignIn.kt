package com.rennolia.rivet.provider

import com.rennolia.rivet.storage.HostIdStore

/** How a ChatGPT sign-in ended. */
sealed interface ChatGptSignInResult {
    data class Success(val bundle: ChatGptBundle) : ChatGptSignInResult

    /** The user cancelled the sign-in; nothing is shown. */
    data object UserCancelled : ChatGptSignInResult

    /** The account granted the tokens without the plan scope. */
    data object PlanNotGranted : ChatGptSignInResult

    /** The token endpoint or its key set could not be reached. */
    data object NetworkError : ChatGptSignInResult

    /** The callback carried an error, no code, a state that does not match, or a bad ID token. */
    data object InvalidCallback : ChatGptSignInResult

    /** The server said the grant is no longer usable; the user has to sign in again. */
    data object NeedsReauth : ChatGptSignInResult

    /** No callback arrived in time. */
    data object TimedOut : ChatGptSignInResult

    /** The token endpoint refused the code with [code]. */
    data class ServerRejected(val code: String) : ChatGptSignInResult
}

/** One sign-in attempt; [cancel] stops its loopback wait, and the attempt ends as cancelled. */
class ChatGptSignInSession {
    private val lock = Any()
    private var loopback: ChatGptLoopback? = null

    @Volatile
    var cancelled: Boolean = false
        private set

    /** Hands the attempt's loopback over; false when the session was cancelled already. */
    internal fun attach(loopback: ChatGptLoopback): Boolean = synchronized(lock) {
        if (cancelled) return false
        this.loopback = loopback
        true
    }

    fun cancel() {
        val current = synchronized(lock) {
            cancelled = true
            loopback
        }
        current?.cancel()
    }
}

/**
 * Signs in with a ChatGPT account: opens the authorize URL (PKCE, state, nonce) in the browser,
 * waits on the loopback for the callback, exchanges the code, checks the plan scope and the ID
 * token, and returns the bundle. A client id that the callback assigns is kept as pending in
 * [hostStore] until the sign-in succeeds.
 */
suspend fun runSignIn(
    hostId: String,
    openInBrowser: (String) -> Unit,
    clientId: String,
    session: ChatGptSignInSession,
    hostStore: HostIdStore,
): ChatGptSignInResult {
    val loopback = try {
        ChatGptLoopback()
    } catch (_: Exception) {
        return ChatGptSignInResult.NetworkError
    }
    try {
        if (!session.attach(loopback)) return ChatGptSignInResult.UserCancelled
        loopback.start()
        val verifier = generateCodeVerifier()
        val state = randomToken()
        val nonce = randomToken()
        val port = loopback.actualPort
        val redirectUri = "http://127.0.0.1:$port$CHATGPT_CALLBACK_PATH"
        openInBrowser(buildAuthorizeUrl(clientId, hostId, port, state, nonce, codeChallenge(verifier)))
        val callback = when (val received = loopback.awaitCallback()) {
            ChatGptCallback.Cancelled -> return ChatGptSignInResult.UserCancelled
            ChatGptCallback.Timeout ->
                return if (session.cancelled) ChatGptSignInResult.UserCancelled else ChatGptSignInResult.TimedOut
            is ChatGptCallback.Error -> return ChatGptSignInResult.InvalidCallback
            is ChatGptCallback.Code -> received
        }
        if (callback.state != state) return ChatGptSignInResult.InvalidCallback
        val grantedClientId = callback.clientId.ifBlank { clientId }
        if (grantedClientId != clientId) hostStore.savePendingClientId(grantedClientId)
        val tokens = exchangeCode(callback.code, verifier, redirectUri, grantedClientId)
        if (session.cancelled) return ChatGptSignInResult.UserCancelled
        return when (tokens) {
            TokenResult.NetworkFailed -> ChatGptSignInResult.NetworkError
            is TokenResult.Failed ->
                if (tokens.code in CHATGPT_DEAD_REFRESH_ERRORS) {
                    ChatGptSignInResult.NeedsReauth
                } else {
                    ChatGptSignInResult.ServerRejected(tokens.code)
                }
            is TokenResult.Ok -> {
                if (!hasPlanScope(tokens.scope)) return ChatGptSignInResult.PlanNotGranted
                val jwks = fetchJwks() ?: return ChatGptSignInResult.NetworkError
                if (session.cancelled) return ChatGptSignInResult.UserCancelled
                val sub = validateIdToken(tokens.idToken, grantedClientId, nonce, jwks)
                    ?: return ChatGptSignInResult.InvalidCallback
                hostStore.clearPendingClientId()
                ChatGptSignInResult.Success(
                    ChatGptBundle(
                        clientId = grantedClientId,
                        accessToken = tokens.accessToken,
                        refreshToken = tokens.refreshToken,
                        idToken = tokens.idToken,
                        expiresInSec = tokens.expiresIn,
                        savedAtMs = System.currentTimeMillis(),
                        scopes = scopeList(tokens.scope),
                        sub = sub,
                        email = idTokenEmail(tokens.idToken),
                    ),
                )
            }
        }
    } finally {
        loopback.stop()
    }
}

/**
 * A new bundle from the refresh token of [bundle], or null when the refresh failed. Fields the
 * answer leaves out (scope, email) keep their old values.
 */
suspend fun refreshBundle(bundle: ChatGptBundle): ChatGptBundle? =
    when (val tokens = refreshTokens(bundle.clientId, bundle.refreshToken)) {
        is TokenResult.Ok -> bundle.copy(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            idToken = tokens.idToken,
            expiresInSec = tokens.expiresIn,
            savedAtMs = System.currentTimeMillis(),
            scopes = scopeList(tokens.scope).ifEmpty { bundle.scopes },
            email = idTokenEmail(tokens.idToken) ?: bundle.email,
        )
        is TokenResult.Failed, TokenResult.NetworkFailed -> null
    }

private fun scopeList(scope: String): List<String> = scope.split(Regex("\\s+")).filter { it.isNotEmpty() }
