/*
 * Lists the processes held by a ManagedProcesses instance, the shared one by default, and lets the
 * user stop them. The screen collects the processes state flow, so the list recomposes whenever it
 * changes. Each row shows kind, project, lowercased status and an optional URL, and Stop calls
 * stop on the same instance with that process's id. Stop is enabled only while a process is
 * Running, so rows in any other status stay listed but cannot be stopped here.
 */
package com.rennolia.rivet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.runtime.ManagedProcess
import com.rennolia.rivet.runtime.ManagedProcessKind
import com.rennolia.rivet.runtime.ManagedProcessStatus
import com.rennolia.rivet.runtime.ManagedProcesses
import java.util.Locale

/**
 * The Processes destination: each command and preview Rivet runs, its status and URL, and Stop.
 * Back leads to Settings, where Activity opens this screen.
 */
@Composable
fun ProcessListScreen(
    onOpenSettings: () -> Unit,
    processes: ManagedProcesses = ManagedProcesses.shared,
) {
    // collectAsState without an initial value reads the flow's current list at once, so the first
    // frame already shows the processes.
    val running by processes.processes.collectAsState()
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        ScreenHeader(title = "Processes", onBack = onOpenSettings)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 24.dp),
        ) {
            // The empty message is its own item; with an empty list the items call below adds
            // nothing, so only the message shows.
            if (running.isEmpty()) {
                item {
                    Text(
                        "No commands or previews are running.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Keying by id keeps each row attached to its process as entries come and go; ids must
            // be unique in the list, or LazyColumn throws.
            items(running, key = { it.id }) { process ->
                ProcessRow(process, onStop = { processes.stop(process.id) })
                HorizontalDivider(color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f))
            }
        }
    }
}

/** One process: kind and project, status, URL, and its Stop button. */
@Composable
private fun ProcessRow(process: ManagedProcess, onStop: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Kind Preview reads "Preview" and every other kind reads "Command", e.g. "Command ·
            // app".
            Text(
                (if (process.kind == ManagedProcessKind.Preview) "Preview" else "Command") + " · " + process.projectName,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Locale.ROOT keeps the status text the same on every device, e.g. Running always
            // becomes "running", even under a Turkish locale.
            Text(
                process.status.name.lowercase(Locale.ROOT),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            process.url?.let { url ->
                Text(
                    url,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        RivetOutlinedButton(
            onClick = onStop,
            enabled = process.status == ManagedProcessStatus.Running,
        ) { Text("Stop") }
    }
}
