/*
 * Composables for chat transcript entries: user bubbles, assistant text, folding reasoning blocks,
 * tool results, a ticking status line and an interrupted-turn prompt. TranscriptMessage routes a
 * stored message by role to the matching piece and passes its text through displaySafeText first.
 * Streaming flags switch reasoning and replies into a live style, and user and assistant text is
 * selectable.
 */
package com.rennolia.rivet.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.chat.liveStatusLine
import kotlinx.coroutines.delay

/** The assistant's reply text; [streaming] while it is still arriving. */
@Composable
internal fun AssistantMessage(text: String, streaming: Boolean) {
    // An empty reply renders nothing, so no blank padded row appears, e.g. while a streamed reply
    // has no text yet.
    if (text.isEmpty()) return
    SelectionContainer(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            color = if (streaming) {
                // Streaming text is drawn at 85% alpha and returns to full colour once the reply
                // is complete.
                MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f)
            } else {
                MaterialTheme.colorScheme.onBackground
            },
        )
    }
}

/** The user's message, right-aligned in a bubble. */
@Composable
internal fun UserMessage(text: String) {
    // CenterEnd pushes the bubble to the right, and widthIn caps it at 560dp, so long messages
    // wrap instead of spanning wide screens.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.CenterEnd) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 560.dp),
        ) {
            SelectionContainer {
                Text(
                    text,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The model's reasoning. While [streaming] it shows open; a finished block starts folded and
 * opens on tap, remembered under [stateKey].
 */
@Composable
internal fun ThinkingBlock(text: String, streaming: Boolean, stateKey: String) {
    if (text.isBlank()) return
    // stateKey is a remember input, so a different key starts the block folded again; the flag
    // itself survives configuration changes.
    var expanded by rememberSaveable(stateKey) { mutableStateOf(false) }
    // Streaming forces the block open whatever the saved flag says, and the click is disabled
    // then, so taps cannot change it mid-stream.
    val open = streaming || expanded
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(enabled = !streaming) { expanded = !expanded }
            .animateContentSize(),
    ) {
        // The label cases are: streaming gives "Thinking…", finished and open gives "Thoughts",
        // and folded gives "Thoughts ›".
        Text(
            if (streaming) "Thinking…" else if (open) "Thoughts" else "Thoughts ›",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (open) {
            // While streaming, at most six lines show and the text ends in an ellipsis; a finished
            // open block shows every line.
            Text(
                displaySafeText(text),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = if (streaming) 6 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** The working line of a running turn with its clock, counted from [start] (epoch millis). */
@Composable
internal fun LiveStatusRow(statusLabel: String, start: Long) {
    // Seeded with the current time, so the first frame already shows a real elapsed value before
    // the loop's first tick.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on start, so a new start restarts the loop; the loop ends only when the row leaves
    // composition and the effect's coroutine is cancelled.
    LaunchedEffect(start) {
        while (true) {
            now = System.currentTimeMillis()
            // Each tick rereads the wall clock rather than adding a second, so delay jitter never
            // accumulates in the shown time.
            delay(1_000)
        }
    }
    // Integer division truncates to whole seconds: 2,999 ms elapsed shows as 2.
    Text(
        liveStatusLine(statusLabel, (now - start) / 1_000),
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Offered after a turn that stopped before it finished. */
@Composable
internal fun InterruptedTurnRow(onRetry: () -> Unit, onDismiss: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            "This turn was interrupted.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onRetry) { Text("Retry") }
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}

/** One transcript entry as the chat shows it; [reasoning] belongs to an assistant message. */
@Composable
internal fun TranscriptMessage(message: AgentMessage, reasoning: String?, index: Int) {
    when (message.role) {
        // Every role's text goes through displaySafeText, so control characters and direction
        // overrides never reach the Text.
        AgentRole.User -> UserMessage(displaySafeText(message.text))
        AgentRole.Assistant -> {
            // Stored transcript entries are never streaming, so any reasoning is drawn folded
            // above the reply.
            if (reasoning != null) ThinkingBlock(reasoning, false, "reasoning-$index")
            AssistantMessage(displaySafeText(message.text), false)
        }
        AgentRole.Tool -> Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            // One line per tool result: its summary, or its name when the summary is blank, in the
            // error colour when isError is set.
            message.toolResults.forEach { result ->
                Text(
                    displaySafeText(result.summary.ifBlank { result.name }),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (result.isError) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
        // Context entries show only a fixed note, never their contents.
        AgentRole.Context -> Text(
            "Project instructions loaded",
            modifier = Modifier.padding(vertical = 2.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
