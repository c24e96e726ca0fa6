package com.bralelin.voxpdf

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Search and info dialog content of the main screen, plus the footer,
// section heading and divider composables.
@Composable

private fun searchButton(context: Context, scope: CoroutineScope, renderPageForExport: (Int) -> Unit, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>, isBusy: MutableState<Boolean>, totalPages: MutableIntState, busyText: MutableState<String>, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>) { TextButton(onClick = { searchClick(context, scope, searchKeyword, showSearchDialog, renderPageForExport, isBusy, totalPages, busyText, infoTitle, infoMessage, showInfoDialog) }) { Text("Search") }
}

/**
 * Search button handler that validates the keyword, then hands it to the search coroutine along
 * with the busy, page-count and info-dialog state.
 */
private fun searchClick(context: Context, scope: CoroutineScope, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>, renderPageForExport: (Int) -> Unit, isBusy: MutableState<Boolean>, totalPages: MutableIntState, busyText: MutableState<String>, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>) {
    // Surrounding spaces are dropped, so "  pdf " searches for "pdf".
    val keyword = searchKeyword.value.trim()
    // A blank or whitespace-only keyword shows a toast and returns early, so the search dialog
    // stays open for another try.
    if (keyword.isBlank()) { Toast.makeText(context, "Please enter a keyword", Toast.LENGTH_SHORT).show(); return }
    // The dialog closes before the coroutine starts, and results come back only through the info
    // dialog state passed along.
    showSearchDialog.value = false
    // The search runs in the caller's scope, so cancelling that scope also cancels a search in
    // progress.
    scope.launch { voxPdfAppSearchCoroutine(keyword, renderPageForExport, isBusy, totalPages, busyText, infoTitle, infoMessage, showInfoDialog) }
}

@Composable
private fun closeSearchButton(showSearchDialog: MutableState<Boolean>) {
    TextButton(onClick = { closeSearchDialog(showSearchDialog) }) { Text("Cancel") }
}

private fun closeSearchDialog(showSearchDialog: MutableState<Boolean>) { showSearchDialog.value = false }
/**
 * The raw text is stored untrimmed while typing, and trimming happens only when Search is pressed.
 */
private fun onSearchKeywordChange(searchKeyword: MutableState<String>, it: String) { searchKeyword.value = it }
private fun closeInfoDialog(showInfoDialog: MutableState<Boolean>) { showInfoDialog.value = false }

@Composable
private fun infoTitleText(infoTitle: MutableState<String>) {
    Text(infoTitle.value)
}

@Composable
private fun infoMessageText(infoMessage: MutableState<String>) {
    Text(infoMessage.value)
}

@Composable
private fun infoOkButton(showInfoDialog: MutableState<Boolean>) {
    TextButton(onClick = { dismissInfoDialog(showInfoDialog) }) { Text("OK") }
}

private fun dismissInfoDialog(showInfoDialog: MutableState<Boolean>) { showInfoDialog.value = false }

@Composable
fun FooterBralelin() {
    // Footer lines are stacked and centred across the full width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "AI Generated Entertainment Project",
            color = Color.Gray,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = "Created by Lumen42 and Ardis",
            color = Color.Gray,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = "Ownership Claimed: Northwind Creative Studio",
            color = Color.DarkGray,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
fun VoxMenuSection(title: String) {
    // The section heading spans the full width, so it starts at the menu's left edge.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 1.dp),
        color = Color(0xFF374151),
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
fun VoxMenuDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(top = 3.dp, bottom = 3.dp),
        thickness = 0.5.dp,
        color = Color.DarkGray
    )
}
