package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

@Composable
private fun LazyItemScope.PageNoteItem(index: Int, items: List<Any>, renderPage: (Int) -> Unit, context: Context, totalPages: MutableIntState, currentPage: MutableIntState, bitmap: MutableState<Bitmap?>, ocrText: MutableState<String>, zoom: MutableFloatState, offset: MutableState<Offset>, showNotesListDialog: MutableState<Boolean>) {
    // The element at index must be a PageNote, or the cast throws. A click passes all page and
    // view state to noteClick unchanged.
    val note = items[index] as PageNote; TextButton(onClick = { noteClick(note, renderPage, context, totalPages, currentPage, bitmap, ocrText, zoom, offset, showNotesListDialog) }, modifier = Modifier.fillMaxWidth()) { NoteLabel(note) }
}

/**
 * A note row's click. Closes the dialog and shows the note's page.
 */
fun noteClick(note: PageNote, renderPage: (Int) -> Unit, context: Context, totalPages: MutableIntState, currentPage: MutableIntState, currentBitmap: MutableState<Bitmap?>, ocrText: MutableState<String>, zoom: MutableFloatState, offset: MutableState<Offset>, showNotesListDialog: MutableState<Boolean>) {
    showNotesListDialog.value = false
    if (totalPages.intValue > 0) {
        // coerceIn needs totalPages of at least 1, or it throws, so the guard above is
        // required. It clamps a stored page into range: a note on page 12 of a 10-page
        // document opens page 10. The stored page is one-based; renderPage and currentPage
        // take the zero-based index.
        val targetPage = note.pageNumber.coerceIn(1, totalPages.intValue) - 1
        // Only render when the target page is not already shown
        if (currentPage.intValue == targetPage && currentBitmap.value != null) {
            ocrText.value = note.noteText
        } else {
            renderPage(targetPage)
        }
        // Zoom and pan are reset on both paths, so the chosen page always opens unscaled
        // and centred.
        zoom.floatValue = 1f
        offset.value = Offset.Zero
    }
}

/**
 * A note row's label: its page and the start of its text.
 */
@Composable
fun NoteLabel(note: PageNote) {
    Column {
        // Shows the stored page number even when it is outside the current page count.
        Text("Page ${note.pageNumber}")
        Text(
            text = note.noteText.take(80),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
