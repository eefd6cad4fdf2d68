package com.rennolia.rivet.ui.provider

import androidx.annotation.StringRes
import com.rennolia.rivet.R
import com.rennolia.rivet.provider.ModelInfo
import com.rennolia.rivet.provider.ReasoningLevel

/** The models that a search shows, out of [total] fetched. */
data class FilteredModels(val models: List<ModelInfo>, val total: Int)

/**
 * The [models] whose id or label contains [query] (ignoring case, blank matches all), with the
 * saved [currentModel] first so the selection stays in view.
 */
fun filterModels(models: List<ModelInfo>, currentModel: String, query: String): FilteredModels {
    val q = query.trim()
    val matching = if (q.isEmpty()) models else models.filter {
        it.id.contains(q, ignoreCase = true) || it.label.contains(q, ignoreCase = true)
    }
    val (current, rest) = matching.partition { it.id == currentModel }
    return FilteredModels(current + rest, models.size)
}

/** The label of a reasoning level. */
@StringRes
fun ReasoningLevel.labelRes(): Int = when (this) {
    ReasoningLevel.Default -> R.string.reasoning_default
    ReasoningLevel.Low -> R.string.reasoning_low
    ReasoningLevel.Medium -> R.string.reasoning_medium
    ReasoningLevel.High -> R.string.reasoning_high
    ReasoningLevel.XHigh -> R.string.reasoning_xhigh
    ReasoningLevel.Max -> R.string.reasoning_max
    ReasoningLevel.Ultra -> R.string.reasoning_ultra
}
