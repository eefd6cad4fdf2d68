/*
 * Turns picking a listed model into a click action: it sets that model on the config, saves with
 * an empty completion callback, then dismisses the sheet.
 */
package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.selectListedModel
import com.rennolia.rivet.ui.provider.ProvidersViewModel

class ModelSheetUpdateModelAction(
    private val providersViewModel: ProvidersViewModel,
    private val onDismiss: () -> Unit,
    private val model: ModelInfo,
) : () -> Unit {
    override fun invoke() {
        providersViewModel.updateConfig { selectListedModel(it, model) }
        providersViewModel.save {}
        onDismiss()
    }
}
