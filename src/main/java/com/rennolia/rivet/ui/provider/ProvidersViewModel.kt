/*
 * Constructor (MainActivity creates it):
 *     ProvidersViewModel(context = applicationContext, store = ProviderStore(applicationContext),
 *         secrets = SecretStore(applicationContext))
 * The stores default to new ones over [context], so ProvidersViewModel(applicationContext) also
 * works. Standalone with no factory; with by viewModels { viewModelFactory { initializer { ... } } }
 * it lives as long as the activity's ViewModelStore.
 */
package com.rennolia.rivet.ui.provider

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennolia.rivet.R
import com.rennolia.rivet.provider.ChatGptBundle
import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.ProviderClient
import com.rennolia.rivet.provider.ProviderConfig
import com.rennolia.rivet.provider.ProviderError
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.provider.ReasoningLevel
import com.rennolia.rivet.provider.providerClient
import com.rennolia.rivet.provider.resolveChatGptAccessToken
import com.rennolia.rivet.provider.revokeChatGptRefreshToken
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.storage.SecretStore
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** The stored providers as the lists show them. */
data class ProvidersListState(
    val configs: List<ProviderConfig> = emptyList(),
    val activeId: String? = null,
    val loadError: String? = null,
    val headerNotice: String? = null,
)

/**
 * The provider being edited. An empty [config] id means no editor is open. [apiKey] is what was
 * typed; blank keeps the stored key ([hasStoredKey]).
 */
data class ProviderEditorState(
    val config: ProviderConfig = ProviderConfig(),
    val isNew: Boolean = false,
    val apiKey: String = "",
    val hasStoredKey: Boolean = false,
    val models: List<ModelInfo> = emptyList(),
    val fetching: Boolean = false,
    val fetchError: String? = null,
    val testing: Boolean = false,
    val test: TestUi? = null,
    val saving: Boolean = false,
    val saveError: String? = null,
)

/** Provider list, active provider and the editor (add, edit, test, fetch models, save, delete). */
class ProvidersViewModel(
    context: Context,
    private val store: ProviderStore = ProviderStore(context),
    private val secrets: SecretStore = SecretStore(context),
    private val clientFactory: (ProviderConfig, String) -> ProviderClient = ::providerClient,
) : ViewModel() {

    private val app: Context = context.applicationContext

    private val _listState = MutableStateFlow(ProvidersListState())
    val listState: StateFlow<ProvidersListState> = _listState.asStateFlow()

    private val _editorState = MutableStateFlow(ProviderEditorState())
    val editorState: StateFlow<ProviderEditorState> = _editorState.asStateFlow()

    private var chatGptIntroSeen = false

    /** Counts saved and dropped bundles, so a composition showing the account follows them. */
    private var bundleRevision by mutableIntStateOf(0)
    private var fetchJob: Job? = null
    private var testJob: Job? = null

    init {
        viewModelScope.launch {
            combine(store.configs, store.activeId) { configs, activeId -> configs to activeId }
                .catch { _listState.update { it.copy(loadError = "Rivet couldn't read the saved providers.") } }
                .collect { (configs, activeId) ->
                    _listState.update { it.copy(configs = configs, activeId = activeId, loadError = null) }
                }
        }
        viewModelScope.launch {
            store.chatGptPlanIntroSeen.catch { }.collect { chatGptIntroSeen = it }
        }
    }

    /** Opens the editor on the stored config [id]; does nothing when there is none. */
    fun startEdit(id: String) {
        val config = _listState.value.configs.find { it.id == id } ?: return
        if (_editorState.value.config.id == id && !_editorState.value.isNew) return
        cancelWork()
        _editorState.value = ProviderEditorState(config = config, hasStoredKey = secrets.hasApiKey(id))
    }

    /** Opens the editor on a new, unsaved config of [type] with a fresh id. */
    fun startNew(type: ProviderType) {
        cancelWork()
        _editorState.value = ProviderEditorState(
            config = ProviderConfig(
                id = UUID.randomUUID().toString(),
                name = typeName(type),
                type = type,
                baseUrl = type.defaultBaseUrl,
            ),
            isNew = true,
        )
    }

    fun updateConfig(transform: (ProviderConfig) -> ProviderConfig) {
        _editorState.update { it.copy(config = transform(it.config), saveError = null) }
    }

    fun updateModelId(id: String) {
        updateConfig { it.copy(model = id) }
    }

    fun updateApiKey(apiKey: String) {
        _editorState.update { it.copy(apiKey = apiKey, saveError = null) }
    }

    fun updateReasoning(level: ReasoningLevel) {
        updateConfig { it.copy(reasoning = level) }
    }

    /** Stores the edited config (and a typed key), then calls [onDone]. */
    fun save(onDone: () -> Unit) {
        val state = _editorState.value
        if (state.config.id.isEmpty()) return
        val config = state.config.copy(
            name = state.config.name.trim().ifEmpty { typeName(state.config.type) },
            baseUrl = state.config.baseUrl.trim(),
            model = state.config.model.trim(),
        )
        _editorState.update { it.copy(saving = true, saveError = null) }
        viewModelScope.launch {
            try {
                if (state.apiKey.isNotBlank()) {
                    val saved = withContext(Dispatchers.IO) { secrets.saveApiKey(config.id, state.apiKey.trim()) }
                    if (!saved) throw IOException("key not saved")
                }
                store.save(config)
                _editorState.update {
                    if (it.config.id != config.id) it
                    else it.copy(
                        config = config, isNew = false, apiKey = "", saving = false,
                        hasStoredKey = it.hasStoredKey || state.apiKey.isNotBlank(),
                    )
                }
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _editorState.update {
                    it.copy(saving = false, saveError = app.getString(R.string.free_provider_save_failed))
                }
            }
        }
    }

    /** Removes the config [id] and its secrets; closes the editor when it was open on it. */
    fun delete(id: String) {
        val name = _listState.value.configs.find { it.id == id }?.name
        if (_editorState.value.config.id == id) closeEditor()
        viewModelScope.launch {
            try {
                store.delete(id)
                withContext(Dispatchers.IO) { secrets.delete(id) }
                _listState.update { it.copy(headerNotice = name?.let { n -> "Removed $n." }) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _listState.update { it.copy(headerNotice = "Rivet couldn't remove this provider. Try again.") }
            }
        }
    }

    fun setActive(id: String) {
        _listState.update { it.copy(activeId = id) }
        viewModelScope.launch {
            try {
                store.setActive(id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _listState.update { it.copy(headerNotice = "Rivet couldn't save this setting. Try again.") }
            }
        }
    }

    /** Lists the edited provider's models into the editor state. */
    fun fetchModels() {
        val state = _editorState.value
        val config = state.config
        if (config.id.isEmpty()) return
        fetchJob?.cancel()
        _editorState.update { it.copy(fetching = true, fetchError = null) }
        fetchJob = viewModelScope.launch {
            val result: Result<List<ModelInfo>> = try {
                val models = withContext(Dispatchers.IO) { client(config, state.apiKey).listModels() }
                if (models.isEmpty() && config.type == ProviderType.ChatGptPlan) {
                    Result.failure(ProviderMessage(app.getString(R.string.chatgpt_models_none)))
                } else {
                    Result.success(models)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            _editorState.update {
                if (it.config.id != config.id) it
                else it.copy(
                    fetching = false,
                    models = result.getOrNull() ?: it.models,
                    fetchError = result.exceptionOrNull()?.let { e -> fetchMessage(config, e) },
                )
            }
        }
    }

    /** Checks the edited provider's connection; the outcome lands in the editor's [TestUi]. */
    fun testConnection() {
        val state = _editorState.value
        val config = state.config
        if (config.id.isEmpty()) return
        testJob?.cancel()
        _editorState.update { it.copy(testing = true, test = null) }
        testJob = viewModelScope.launch {
            val test = try {
                val result = withContext(Dispatchers.IO) { client(config, state.apiKey).testConnection() }
                TestUi(result.ok, result.message)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                TestUi(false, errorMessage(e))
            }
            _editorState.update { if (it.config.id != config.id) it else it.copy(testing = false, test = test) }
        }
    }

    fun closeEditor() {
        cancelWork()
        _editorState.value = ProviderEditorState()
    }

    /**
     * Keeps a signed-in ChatGPT [bundle] for the plan provider (the one open in the editor, else
     * the first stored one, else a new one) and makes it active; [onError] gets the message when
     * that fails.
     */
    fun saveChatGptPlanProvider(bundle: ChatGptBundle, onSaved: () -> Unit, onError: (String) -> Unit) {
        val editing = _editorState.value.config.takeIf { it.id.isNotEmpty() && it.type == ProviderType.ChatGptPlan }
        viewModelScope.launch {
            try {
                val stored = store.configs.first()
                val config = editing
                    ?: stored.firstOrNull { it.type == ProviderType.ChatGptPlan }
                    ?: ProviderConfig(
                        id = UUID.randomUUID().toString(),
                        name = typeName(ProviderType.ChatGptPlan),
                        type = ProviderType.ChatGptPlan,
                        baseUrl = ProviderType.ChatGptPlan.defaultBaseUrl,
                    )
                val blob = bundleJson.encodeToString(ChatGptBundle.serializer(), bundle)
                val saved = withContext(Dispatchers.IO) { secrets.saveOAuthBundle(config.id, blob) }
                if (!saved) throw IOException("bundle not saved")
                bundleRevision++
                store.save(config)
                store.setActive(config.id)
                _editorState.update { if (it.config.id == config.id) it.copy(config = config, isNew = false) else it }
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                onError(app.getString(R.string.free_provider_save_failed))
            }
        }
    }

    /**
     * Keeps [apiKey] for the OpenRouter provider (the first stored one, else a new one) and makes
     * it active.
     */
    fun saveOpenRouterKey(apiKey: String, onSaved: () -> Unit, onError: (String) -> Unit) {
        val key = apiKey.trim()
        if (key.isEmpty()) {
            onError(app.getString(R.string.free_key_blank))
            return
        }
        viewModelScope.launch {
            try {
                val config = store.configs.first().firstOrNull { it.type == ProviderType.OpenRouter }
                    ?: ProviderConfig(
                        id = UUID.randomUUID().toString(),
                        name = typeName(ProviderType.OpenRouter),
                        type = ProviderType.OpenRouter,
                        baseUrl = ProviderType.OpenRouter.defaultBaseUrl,
                    )
                val saved = withContext(Dispatchers.IO) { secrets.saveApiKey(config.id, key) }
                if (!saved) throw IOException("key not saved")
                store.save(config)
                store.setActive(config.id)
                // Opens the editor on it and loads its (free) models for the model sheet.
                _editorState.value = ProviderEditorState(config = config, hasStoredKey = true)
                fetchModels()
                onSaved()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                onError(app.getString(R.string.free_key_save_failed))
            }
        }
    }

    fun shouldShowChatGptPlanIntro(): Boolean = !chatGptIntroSeen

    fun markChatGptPlanIntroSeen() {
        chatGptIntroSeen = true
        viewModelScope.launch {
            try {
                store.markChatGptPlanIntroSeen()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Shown again next time; nothing else depends on it.
            }
        }
    }

    /** The signed-in account's e-mail for the plan provider [configId], when it has a bundle. */
    fun chatGptAccountEmail(configId: String): String? = chatGptBundle(configId)?.email

    /** Reads [bundleRevision], so a composition that asks runs again on sign-in and sign-out. */
    fun isChatGptSignedIn(configId: String): Boolean = bundleRevision.let { chatGptBundle(configId) != null }

    /**
     * Signs the plan provider [configId] out: revokes the refresh token (best effort, through
     * revokeChatGptRefreshToken) and drops the bundle.
     */
    fun signOutChatGpt(configId: String) {
        val bundle = chatGptBundle(configId)
        viewModelScope.launch {
            if (bundle != null) revokeChatGptRefreshToken(bundle.clientId, bundle.refreshToken)
            withContext(Dispatchers.IO) { secrets.deleteOAuthBundle(configId) }
            bundleRevision++
            _listState.update { it.copy(headerNotice = "Signed out of ChatGPT.") }
        }
    }

    private fun chatGptBundle(configId: String): ChatGptBundle? = secrets.oauthBundle(configId)?.let {
        try {
            bundleJson.decodeFromString(ChatGptBundle.serializer(), it)
        } catch (_: Exception) {
            null
        }
    }

    /** A client for [config]: the typed key, else the stored one; for the plan, its access token. */
    private suspend fun client(config: ProviderConfig, typedKey: String): ProviderClient {
        val key = if (config.type == ProviderType.ChatGptPlan) {
            resolveChatGptAccessToken(secrets, config)
                ?: throw ProviderMessage(app.getString(R.string.chatgpt_signin_expired))
        } else {
            typedKey.trim().ifEmpty { secrets.apiKey(config.id).orEmpty() }
        }
        return clientFactory(config, key)
    }

    private fun fetchMessage(config: ProviderConfig, error: Throwable): String {
        if (config.type == ProviderType.OpenRouter && (error is ProviderError.Unreachable || error is ProviderError.Timeout)) return app.getString(R.string.free_models_unreachable)
        if (config.type != ProviderType.ChatGptPlan || error is ProviderMessage) return errorMessage(error)
        return if (error is ProviderError.Unreachable || error is ProviderError.Timeout) app.getString(R.string.chatgpt_models_unreachable)
        else app.getString(R.string.chatgpt_models_failed)
    }

    private fun errorMessage(error: Throwable): String = when (error) {
        is ProviderError -> error.text()
        else -> error.message ?: error.javaClass.simpleName
    }

    private fun typeName(type: ProviderType): String = app.getString(
        when (type) {
            ProviderType.OpenAiCompatible -> R.string.type_openai_compatible
            ProviderType.OpenAi -> R.string.type_openai
            ProviderType.Anthropic -> R.string.type_anthropic
            ProviderType.Gemini -> R.string.type_gemini
            ProviderType.OpenRouter -> R.string.type_openrouter
            ProviderType.ChatGptPlan -> R.string.type_chatgpt_plan
        },
    )

    private fun cancelWork() {
        fetchJob?.cancel()
        testJob?.cancel()
    }

    /** A failure whose message is already the text to show. */
    private class ProviderMessage(message: String) : Exception(message)

    private companion object {
        val bundleJson = Json { ignoreUnknownKeys = true }
    }
}
