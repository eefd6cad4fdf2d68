/*
 * Runs one ChatGPT sign-in attempt and turns its result into UI state. A fresh session is
 * published through chatGptSession. runSignIn then gets the host ID, a browser launcher and a
 * resolved client ID. A success saves the provider. Each failure sets one of the messages the
 * caller prepared ahead of time.
 */
package com.rennolia.rivet.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rennolia.rivet.R
import com.rennolia.rivet.provider.ChatGptSignInResult
import com.rennolia.rivet.provider.ChatGptSignInSession
import com.rennolia.rivet.provider.resolveSignInClientId
import com.rennolia.rivet.provider.runSignIn
import com.rennolia.rivet.storage.HostIdStore
import com.rennolia.rivet.ui.provider.ProvidersViewModel

suspend fun runChatGptSignIn(
    context: Context,
    providersViewModel: ProvidersViewModel,
    planNotGrantedMsg: String,
    networkMsg: String,
    failedMsg: String,
    expiredMsg: String,
    timeoutMsg: String,
    chatGptSession: MutableState<ChatGptSignInSession?>,
    showChatGptSignInError: MutableState<String?>,
    showChatGptIntro: MutableState<Boolean>,
) {
    val session = ChatGptSignInSession()
    // The session is published before sign-in starts, so whoever holds chatGptSession, such as a
    // dispose handler, can cancel this attempt.
    chatGptSession.value = session
    try {
        // Clears the error left by any earlier attempt.
        showChatGptSignInError.value = null
        val hostStore = HostIdStore(context)
        val hostId = hostStore.getOrCreateHostId()
        val openInBrowser: (String) -> Unit = { url ->
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                // Ignored when no activity can open the URL
            }
        }
        // The client ID is resolved with no explicit value, using the host store's pending client
        // ID.
        val result = runSignIn(
            hostId,
            openInBrowser,
            resolveSignInClientId(null, hostStore.pendingClientId()),
            session,
            hostStore,
        )
        when (result) {
            is ChatGptSignInResult.Success -> {
                providersViewModel.saveChatGptPlanProvider(
                    result.bundle,
                    {
                        // The intro is marked seen at the same moment it is shown.
                        if (providersViewModel.shouldShowChatGptPlanIntro()) {
                            providersViewModel.markChatGptPlanIntroSeen()
                            showChatGptIntro.value = true
                        }
                    },
                ) { msg ->
                    showChatGptSignInError.value = msg
                }
            }
            // A user cancel is not an error, so no message is set.
            ChatGptSignInResult.UserCancelled -> Unit
            ChatGptSignInResult.PlanNotGranted ->
                showChatGptSignInError.value = planNotGrantedMsg
            is ChatGptSignInResult.NetworkError ->
                showChatGptSignInError.value = networkMsg
            ChatGptSignInResult.InvalidCallback ->
                showChatGptSignInError.value = failedMsg
            ChatGptSignInResult.NeedsReauth ->
                showChatGptSignInError.value = expiredMsg
            ChatGptSignInResult.TimedOut ->
                showChatGptSignInError.value = timeoutMsg
            is ChatGptSignInResult.ServerRejected ->
                showChatGptSignInError.value =
                    context.getString(R.string.chatgpt_signin_server_error, result.code)
        }
    } finally {
        // This is an identity check. If a newer attempt already replaced the session, that session
        // is kept. For example, if attempt A finishes after attempt B has started, B's session
        // stays.
        if (chatGptSession.value === session) {
            chatGptSession.value = null
        }
    }
}
