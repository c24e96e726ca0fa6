/*
 * Holds a recent-file entry and draws its row in the Recent Files dialog. A wide button shows the
 * name and date and runs openPdf. A narrow button is labelled with the last page and runs
 * reopenLastPage. The caller supplies both callbacks.
 */
package com.bralelin.voxpdf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * An entry of the Recent Files list. lastPage is the zero-based page last shown of that file.
 */
data class RecentPdf(val name: String, val uri: String, val date: String, val lastPage: Int = 0)

/**
 * What a row of the Recent Files dialog does: open the file, or reopen it at its last page.
 */
class RecentPdfItemActions(val openPdf: () -> Unit, val reopenLastPage: () -> Unit)

@Composable
fun RecentPdfItem(item: RecentPdf, actions: RecentPdfItemActions) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = actions.openPdf, modifier = Modifier.weight(1f)) {
            Column(Modifier.fillMaxWidth()) {
                Text(item.name)
                Text(item.date, style = MaterialTheme.typography.bodySmall)
            }
        }
        // lastPage is zero-based, so a saved lastPage of 1 is labelled Page 2.
        TextButton(onClick = actions.reopenLastPage) { Text("Page ${item.lastPage + 1}") }
    }
}
