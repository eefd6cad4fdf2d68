/*
 * Renders a support panel with explanatory text, a button that opens the support web page, and a
 * tappable row showing the UPI id. SupportSection reads the Context from LocalContext and passes
 * it to the two private helpers. openSupport launches a view intent and shows a toast if launching
 * throws. copyUpi puts the id on the clipboard and confirms it with a toast.
 */
package com.rennolia.rivet.ui.provider

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.rennolia.rivet.R
import com.rennolia.rivet.ui.RivetOutlinedButton

// Rivet support / donation surface with two flows:
//  - Buy Me a Coffee web page (opens a browser)
//  - A plain-text UPI id, copied to the clipboard on tap

private const val SUPPORT_URL = "https://www.buymeacoffee.com/exampledev"
private const val UPI_ID = "exampleuser@fam"

@Composable
fun SupportSection() {
    // The context is read once during composition so that the click lambdas, which run later and
    // outside composition, can still use it.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.support_body),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        RivetOutlinedButton(
            onClick = { openSupport(ctx) },
            modifier = Modifier.padding(top = 8.dp),
        ) { Text(stringResource(R.string.support_coffee)) }
        // The whole row, label included, is the click target, and the 48dp minimum height keeps it
        // tall enough to tap even though a text line is shorter.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable { copyUpi(ctx) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                stringResource(R.string.support_upi_label),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                UPI_ID,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

private fun openSupport(ctx: Context) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the launch succeed even when ctx is not an Activity context.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: Exception) {
        // Any exception ends here, such as no installed app being able to handle the view intent,
        // and the user sees only a short toast.
        Toast.makeText(ctx, R.string.support_no_browser, Toast.LENGTH_SHORT).show()
    }
}

private fun copyUpi(ctx: Context) {
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The label only describes the clip; the text that gets pasted is UPI_ID itself.
    clipboard.setPrimaryClip(ClipData.newPlainText("Rivet UPI", UPI_ID))
    Toast.makeText(ctx, R.string.support_upi_copied, Toast.LENGTH_SHORT).show()
}
