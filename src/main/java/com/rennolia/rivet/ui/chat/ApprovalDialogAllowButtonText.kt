package com.rennolia.rivet.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * delete picks the wording; the RowScope receiver arrives as invoke's unused scope parameter.
 */
private class ApprovalDialogAllowButtonText(
    private val delete: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (delete) "Delete" else "Allow")
    }
}
