package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/**
 * "Clear" action of the Recent Files dialog.
 */
private fun clearRecentFiles(
    context: Context,
    recentFiles: MutableState<List<RecentPdf>>,
    showRecentDialog: MutableState<Boolean>
) {
    // Both the stored list and the in-memory list are cleared, so the dialog cannot show stale
    // entries.
    clearRecentPdfs(context)
    recentFiles.value = emptyList()
    showRecentDialog.value = false
    Toast.makeText(context, "Recent files cleared", Toast.LENGTH_SHORT).show()
}

/**
 * Closes the Jump to Page dialog.
 */
private fun dismissJumpDialog(showJumpDialog: MutableState<Boolean>) {
    showJumpDialog.value = false
}

/**
 * Body of the Jump to Page dialog.
 */
@Composable
private fun JumpPageDialogText(
    totalPages: MutableIntState,
    jumpPageText: MutableState<String>
) {
    Column {
        Text(
            text = "Enter page number from 1 to ${totalPages.intValue}.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = jumpPageText.value,
            onValueChange = { onJumpPageTextChange(jumpPageText, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Page number") },
            singleLine = true
        )
    }
}

/**
 * Keeps only the digits of the typed page number.
 */
private fun onJumpPageTextChange(jumpPageText: MutableState<String>, text: String) {
    // Pasted "12a" becomes "12". Signs and decimal points are dropped too, so the field can never
    // hold a negative or fractional page.
    jumpPageText.value = text.filter { it.isDigit() }
}

@Composable
private fun JumpPageConfirmButton(
    context: Context,
    renderPage: (Int) -> Bitmap,
    jumpPageText: MutableState<String>,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    bitmap: MutableState<Bitmap>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showJumpDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = { jumpToPage(context, renderPage, jumpPageText, totalPages, currentPage, bitmap, ocrText, zoom, offset, showJumpDialog) }
    ) { Text("Go") }
}

/**
 * Renders the entered page if it is in range, otherwise tells the user the valid range.
 */
private fun jumpToPage(
    context: Context,
    renderPage: (Int) -> Bitmap,
    jumpPageText: MutableState<String>,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    bitmap: MutableState<Bitmap>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showJumpDialog: MutableState<Boolean>
) {
    // toIntOrNull gives null for an empty field and for digit strings too long for an Int, such as
    // "99999999999", so both fall into the toast below.
    val target = jumpPageText.value.toIntOrNull()

    // The range is 1-based, as the user sees it. When totalPages is 0, 1..0 is empty, so every
    // entry is rejected.
    if (target == null || target !in 1..totalPages.intValue) {
        Toast.makeText(context, "Enter page 1 to ${totalPages.intValue}", Toast.LENGTH_SHORT).show()
        return
    }

    // The stored page index is 0-based, so typing 3 renders index 2.
    currentPage.intValue = target - 1
    bitmap.value = renderPage(currentPage.intValue)
    // OCR text from the previous page is cleared so it is not shown against the new one.
    ocrText.value = ""
    resetZoom(zoom, offset)
    // The dialog closes only after a successful jump. Invalid input leaves it open with the typed
    // text kept.
    showJumpDialog.value = false
}

@Composable
private fun JumpPageDismissButton(showJumpDialog: MutableState<Boolean>) {
    TextButton(onClick = { dismissJumpDialog(showJumpDialog) }) { Text("Cancel") }
}

/**
 * Closes the Search OCR dialog.
 */
private fun dismissSearchDialog(showSearchDialog: MutableState<Boolean>) {
    showSearchDialog.value = false
}

/**
 * Body of the Search OCR dialog.
 */
@Composable
private fun SearchDialogText(
    searchKeyword: MutableState<String>
) {
    Column {
        Text(
            text = "Enter keyword to search inside every PDF page using OCR.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = searchKeyword.value,
            onValueChange = { searchKeyword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Keyword") },
            singleLine = true
        )
    }
}
