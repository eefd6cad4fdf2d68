/*
 * Builds the app's stores and view models and hands them to the Compose UI. Each view model comes
 * from a ViewModelProvider factory. A factory runs only when the activity's ViewModelStore has no
 * instance of that class yet. The providers view model is resolved first because the chat factory
 * captures it. Both view models share the same lazily built provider and secret stores.
 */
package com.rennolia.rivet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.rennolia.rivet.chat.ChatViewModel
import com.rennolia.rivet.runtime.ManagedProcesses
import com.rennolia.rivet.runtime.RuntimeController
import com.rennolia.rivet.storage.CodingSessions
import com.rennolia.rivet.storage.ProviderStore
import com.rennolia.rivet.storage.SecretStore
import com.rennolia.rivet.ui.RivetApp
import com.rennolia.rivet.ui.provider.ProvidersViewModel
import com.rennolia.rivet.workspace.WorkspaceSelection

/**
 * The start: creates the stores and both view models and shows [RivetApp]. The view models live
 * in the activity's ViewModelStore, so they and the stores they hold outlast recreation.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built only when a view model below is created, so a recreated activity makes no new ones.
        val providerStore by lazy { ProviderStore(applicationContext) }
        val secretStore by lazy { SecretStore(applicationContext) }
        // This must run before the chat view model is requested, because the chat factory below
        // passes this instance in as providersViewModel.
        val providersViewModel = ViewModelProvider(
            this,
            viewModelFactory {
                initializer { ProvidersViewModel(applicationContext, providerStore, secretStore) }
            },
        )[ProvidersViewModel::class.java]
        val chatViewModel = ViewModelProvider(
            this,
            viewModelFactory {
                initializer {
                    // One WorkspaceSelection is passed to both RuntimeController and
                    // ChatViewModel, so they work from the same selection object.
                    val workspaceSelection = WorkspaceSelection(applicationContext)
                    ChatViewModel(
                        context = applicationContext,
                        providerStore = providerStore,
                        secretStore = secretStore,
                        sessions = CodingSessions(applicationContext),
                        runtimeController = RuntimeController(applicationContext, workspaceSelection),
                        workspaceSelection = workspaceSelection,
                        providersViewModel = providersViewModel,
                        managedProcesses = ManagedProcesses.shared,
                    )
                }
            },
        )[ChatViewModel::class.java]
        // A null versionName becomes an empty string, so RivetApp always receives a non-null
        // value.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        setContent {
            RivetApp(versionName, chatViewModel, providersViewModel)
        }
    }
}
