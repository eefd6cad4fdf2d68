package com.rennolia.rivet.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.rennolia.rivet.provider.ChatGptSignInSession

/**
 * Cancels the held sign-in session, if there is one, when the Compose effect that returned this
 * result is disposed.
 */
class ChatScreenDisposeSession(private val session: ChatGptSignInSession?) : DisposableEffectResult {
    override fun dispose() {
        session?.cancel()
    }
}
