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
            label = { Text(stringResource(R.string.search_models)) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
        )
    }
}
