/*
 * Gives tests a configured provider: it saves an OpenAiCompatible config aimed at this
 * LlmStandIn's openAiBaseUrl and blocks until that config is also marked active.
 */
package com.rennolia.rivet

import android.content.Context
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.stubs.LlmStandIn
import kotlinx.coroutines.runBlocking

/** Saves an OpenAI-compatible provider on this stand-in as the active one. */
fun LlmStandIn.saveAsActiveProvider(context: Context) = runBlocking {
    val store = ProviderStore(context)
    store.save(ProviderConfig(id = "stand-in", name = "Stand-in", type = ProviderType.OpenAiCompatible, baseUrl = openAiBaseUrl, model = "stand-in"))
    // Activates the id that was just saved.
    store.setActive("stand-in")
}
