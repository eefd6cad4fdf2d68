package com.rennolia.rivet.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.rennolia.rivet.provider.ChatGptSignInSession

/**
 * Cancels a pending sign-in when the effect leaves composition. A null session does nothing.
 */
class ChatScreenDisposeSession(session: ChatGptSignInSession?) : DisposableEffectResult {
    private val session = session
    override fun dispose() {
        session?.cancel()
    }
}
