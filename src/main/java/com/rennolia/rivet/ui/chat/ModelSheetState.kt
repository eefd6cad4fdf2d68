package com.rennolia.rivet.ui.chat

import com.rennolia.rivet.ui.provider.ProvidersListState

/** The provider list the model sheet reads: ProvidersViewModel's list state. */
typealias ModelSheetState = ProvidersListState

/** A model id as shown in lists: Gemini's "models/" prefix dropped, blank as "No model". */
fun displayModelName(model: String): String =
    if (model.isBlank()) "No model" else model.removePrefix("models/")
