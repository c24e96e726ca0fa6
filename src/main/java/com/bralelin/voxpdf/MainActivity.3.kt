package com.bralelin.voxpdf

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.collections.emptyList

// Composable content of the notes and bookmarks dialogs and their list items and buttons.
@Composable
private fun NotesListDialogContent(
    totalPages: MutableIntState,
    renderPage: (Int) -> Unit,
    notesList: MutableState<List<PageNote>>,
    showNotesListDialog: MutableState<Boolean>,
    context: Context,
    currentPage: MutableIntState,
    currentBitmap: MutableState<android.graphics.Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>
) {
    if (notesList.value.isEmpty()) {
        Text("No notes for this PDF yet.")
    } else {
        // The height cap makes long note lists scroll inside the dialog instead of growing it.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
            items(notesList.value) { note ->
                NotesListItem(
                    note = note,
                    showNotesListDialog = showNotesListDialog,
                    renderPage = renderPage,
                    context = context,
                    currentPage = currentPage,
                    totalPages = totalPages,
                    currentBitmap = currentBitmap,
                    ocrText = ocrText,
                    zoom = zoom,
                    offset = offset
                )
            }
        }
    }
}

/**
 * A note row. Tapping it closes the dialog and jumps to the note's page.
 */
@Composable
private fun NotesListItem(
    note: PageNote,
    showNotesListDialog: MutableState<Boolean>,
    renderPage: (Int) -> Unit,
    context: Context,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    currentBitmap: MutableState<android.graphics.Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>
) {
    TextButton(
        onClick = {
            showNotesListDialog.value = false
            if (totalPages.intValue > 0) {
                // coerceIn needs totalPages of at least 1, or it throws, so the guard above is
                // required. It clamps a stored page into range: a note on page 12 of a 10-page
                // document opens page 10.
                val targetPage = note.pageNumber.coerceIn(1, totalPages.intValue)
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
    ) {
        Column {
            // Shows the stored page number even when it is outside the current page count.
            Text("Page ${note.pageNumber}")
            Text(
                text = note.noteText.take(80),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun NotesListDismissButton(
    showNotesListDialog: MutableState<Boolean>
) {
    TextButton(onClick = { showNotesListDialog.value = false }) {
        Text(text = "Close", color = Color.White)
    }
}

/**
 * Buttons to export every page note to a Downloads file, or to delete them all.
 */
@Composable
private fun NotesListActionRow(
    scope: CoroutineScope,
    context: Context,
    pdfName: () -> String,
    showNotesListDialog: MutableState<Boolean>,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>,
    notesList: MutableState<List<PageNote>>
) {
    Row {
        TextButton(onClick = {
            scope.launch {
                showNotesListDialog.value = false
                // The dialog is closed before the save starts. The result is then reported in the
                // info dialog, whether it succeeds or fails.
                val saveResult = saveAllNotesTextToDownloads(context, pdfName(), "snip_pdf")
                infoTitle.value = if (saveResult.success) "All Notes Text Saved" else "Save Failed"
                infoMessage.value = if (saveResult.success) {
                    "Saved in Downloads folder.\n\nFile: ${saveResult.filePath}\n\nYou can access this file using any file manager app."
                } else {
                    // Falls back to a generic message when the save result has no error text.
                    saveResult.errorMessage
                        ?: "The saved notes text file could not be created for this PDF."
                }
                showInfoDialog.value = true
            }
        }) { Text("Copy All Page Notes To File") }
        // Stored notes are cleared first, and then the in-memory list is emptied so the UI matches
        // storage. This happens at once, with no confirmation.
        TextButton(onClick = {
            clearAllPageNotes(context, pdfName())
            notesList.value = emptyList()
            showNotesListDialog.value = false
            Toast.makeText(context, "All page notes cleared", Toast.LENGTH_SHORT).show()
        }) { Text("Clear All Page Notes") }
    }
}

@Composable
private fun BookmarksDialogContent(
    renderPage: (Int) -> Unit,
    context: Context,
    bookmarkPages: MutableState<List<Int>>,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    currentBitmap: MutableState<android.graphics.Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showBookmarksDialog: MutableState<Boolean>
) {
    if (bookmarkPages.value.isEmpty()) {
        Text("No bookmarks for this PDF yet.")
    } else {
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(bookmarkPages.value) { pageNumber ->
                BookmarkListItem(
                    pageNumber = pageNumber,
                    renderPage = renderPage,
                    context = context,
                    totalPages = totalPages,
                    currentPage = currentPage,
                    currentBitmap = currentBitmap,
                    ocrText = ocrText,
                    zoom = zoom,
                    offset = offset,
                    showBookmarksDialog = showBookmarksDialog
                )
            }
        }
    }
}

/**
 * A bookmark row. Tapping it closes the dialog and jumps to that page.
 */
@Composable
private fun BookmarkListItem(
    pageNumber: Int,
    renderPage: (Int) -> Unit,
    context: Context,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    currentBitmap: MutableState<android.graphics.Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showBookmarksDialog: MutableState<Boolean>
) {
    TextButton(onClick = {
        showBookmarksDialog.value = false
        if (totalPages.intValue > 0) {
            // Same clamping as for notes, which also keeps coerceIn from throwing when there are
            // no pages.
            val targetPage = pageNumber.coerceIn(1, totalPages.intValue)
            // Only render when the target page is not already shown
            if (currentPage.intValue == targetPage && currentBitmap.value != null) {
                // The note is looked up by the stored bookmark page, not by the clamped page. A
                // missing or blank note shows a fallback message instead.
                val existingPageNote = loadPageNote(context, pageNumber)
                ocrText.value = existingPageNote?.noteText?.takeIf { it.isNotBlank() }
                    ?: "No OCR text found for this page."
            } else {
                renderPage(targetPage)
            }
            zoom.floatValue = 1f
            offset.value = Offset.Zero
        }
    }) {
        Text(
            text = "Page $pageNumber"
        )
    }
}

@Composable
private fun BookmarksDismissButton(
    showBookmarksDialog: MutableState<Boolean>
) {
    TextButton(onClick = { showBookmarksDialog.value = false }) {
        Text(text = "Close", color = Color.White)
    }
}
