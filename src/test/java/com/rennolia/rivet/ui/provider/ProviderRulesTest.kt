package com.rennolia.rivet.ui.provider

import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.provider.ReasoningLevel
import com.rennolia.rivet.provider.selectListedModel
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.storage.SecretStore
import com.rennolia.rivet.stubs.StandInKeyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val models = listOf(ModelInfo("gpt-small", "Small"), ModelInfo("gpt-large", "Large"), ModelInfo("other", "GPT Other"))

    @Test
    fun filterMatchesIdOrLabelWithTheCurrentModelFirst() {
        // With an empty query every model matches, the current model is moved first and the rest
        // keep list order.
        assertEquals(listOf("gpt-large", "gpt-small", "other"), filterModels(models, "gpt-large", "").models.map { it.id })
        // The query is trimmed and matched case-insensitively against id or label. " GPT " matches
        // all three models, "other" through its label, and with no current model they keep list
        // order.
        assertEquals(listOf("gpt-small", "gpt-large", "other"), filterModels(models, "", " GPT ").models.map { it.id })
        // Only gpt-large contains "large" in its id or label.
        assertEquals(listOf("gpt-large"), filterModels(models, "", "LARGE").models.map { it.id })
        // total counts the whole list even when no model matches the query.
        assertEquals(3, filterModels(models, "", "none").total)
    }

    @Test
    fun listedModelKeepsOnlyAnOfferedReasoningLevel() {
        val anthropic = ProviderConfig(id = "a", type = ProviderType.Anthropic, model = "claude-opus-4-1", reasoning = ReasoningLevel.High)
        // The high level is kept for a listed model that offers it.
        assertEquals(ReasoningLevel.High, selectListedModel(anthropic, ModelInfo("claude-sonnet-4-5", "S")).reasoning)
        val old = selectListedModel(anthropic, ModelInfo("claude-3-sonnet-20240229", "Old"))
        // For an older listed model the reasoning level falls back to Default while the model id
        // is taken as given.
        assertEquals("claude-3-sonnet-20240229" to ReasoningLevel.Default, old.model to old.reasoning)
    }

    @Test
    fun storeKeepsConfigsAndActiveId() = runBlocking {
        val store = ProviderStore(context)
        // Clears configs left by earlier tests sharing the same storage.
        store.configs.first().forEach { store.delete(it.id) }
        store.save(ProviderConfig(id = "one", name = "One"))
        store.save(ProviderConfig(id = "two", name = "Two", type = ProviderType.Gemini))
        // The first saved config becomes active when none was active.
        assertEquals("one", store.activeId.first())
        store.setActive("two")
        // Saving an existing id replaces that config in place, keeping its position, as the
        // expected list "One again", "Two" shows.
        store.save(ProviderConfig(id = "one", name = "One again"))
        val fresh = ProviderStore(context)
        assertEquals(listOf("One again", "Two"), fresh.configs.first().map { it.name })
        // Read through a second instance, so the active id and its config come from storage.
        assertEquals(ProviderType.Gemini, fresh.activeConfig.first()?.type)
        store.delete("two")
        // Deleting the active config makes the remaining one active, as seen through the other
        // instance.
        assertEquals("one", fresh.activeId.first())
    }

    @Test
    fun secretsAreEncryptedAndReadBack() {
        StandInKeyStore.install()
        val secrets = SecretStore(context)
        val record = secrets.encrypt("sk-secret")
        // ISO-8859-1 maps each byte to one character, so a plaintext copy anywhere in the
        // ciphertext would show up as a substring.
        assertFalse(String(record.ciphertext, Charsets.ISO_8859_1).contains("sk-secret"))
        assertEquals("sk-secret", secrets.decrypt(record))
        assert(secrets.saveApiKey("p", "sk-secret") && secrets.saveOAuthBundle("p", "{\"a\":1}"))
        // All stored preference values are joined so the plaintext check covers every entry, not
        // just one key.
        val prefs = context.getSharedPreferences("rivet_secrets", 0).all.values.joinToString()
        assertFalse(prefs.contains("sk-secret"))
        // New instances read both values back, so decryption does not depend on state held by the
        // instance that wrote them.
        assertEquals("sk-secret", SecretStore(context).apiKey("p"))
        assertEquals("{\"a\":1}", SecretStore(context).oauthBundle("p"))
        secrets.delete("p")
        assertNull(secrets.apiKey("p"))
        assertNull(secrets.oauthBundle("p"))
    }

    @Test
    fun planIntroShowsOnceAcrossRestarts() {
        fun loaded() = ProvidersViewModel(context).also {
            // Idles the main looper 50 times with 10 ms sleeps, about half a second, so work the
            // view model starts on creation can finish before the flag is read.
            repeat(50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }
        val first = loaded()
        assertTrue(first.shouldShowChatGptPlanIntro())
        first.markChatGptPlanIntroSeen()
        assertFalse(first.shouldShowChatGptPlanIntro())
        // A new view model must read the seen flag back from storage.
        assertFalse(loaded().shouldShowChatGptPlanIntro())
    }
}
