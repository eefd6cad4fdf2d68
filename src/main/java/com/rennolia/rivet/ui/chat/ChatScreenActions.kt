/*
 * Adds two buttons to a flow row. The text button opens the OpenRouter website outside the app.
 * The outlined button hides the free-start prompt by clearing showStartFree, then calls
 * onIHaveAKey.
 */
package com.rennolia.rivet.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.rennolia.rivet.R
import com.rennolia.rivet.ui.RivetOutlinedButton

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.ChatScreenActions(
    context: Context,
    onIHaveAKey: () -> Unit,
    showStartFree: MutableState<Boolean>,
) {
    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the browser. Any launch
    // failure is caught, so the tap just does nothing.
    TextButton(
        onClick = {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://openrouter.ai"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                // Browser/intent optional
            }
        },
    ) { Text(stringResource(R.string.open_openrouter)) }
    RivetOutlinedButton(
        onClick = remember {
            {
                showStartFree.value = false
                onIHaveAKey()
            }
        },
    ) { Text(stringResource(R.string.i_have_a_key)) }
}
