package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R

class ModelSheetSearchField(
    private val queryState: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The caller owns queryState. Reading it during composition makes this item recompose on
        // each change.
        val query = queryState.value
        OutlinedTextField(
            value = query,
            onValueChange = { queryState.value = it },
            label = { Text(stringResource(R.string.provider_search_models)) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
        )
    }
}

/** The model search box over the caller's [query]. */
@Composable
internal fun LazyItemScope.SearchField(query: String, onQueryChange: (String) -> Unit) {
    // A new holder each time, so the field recomposes with the caller's current query.
    with(ModelSheetSearchField(ForwardingQueryState(query, onQueryChange))) { Content() }
}

/** A MutableState whose value is the caller's query and whose writes go to its callback. */
private class ForwardingQueryState(
    private val current: String,
    private val write: (String) -> Unit,
) : MutableState<String> {
    override var value: String
        get() = current
        set(value) = write(value)
    override fun component1(): String = current
    override fun component2(): (String) -> Unit = write
}
