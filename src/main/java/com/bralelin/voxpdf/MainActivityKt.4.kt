package com.bralelin.voxpdf

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Small click actions of the viewer's toolbar and dialogs, their button labels, and the
// composable that builds the main lazy list.

private fun openToolsDialog(showToolsDialog: MutableState<Boolean>) {
    setShowToolsDialog(showToolsDialog, true)
}

private fun openProjectSite(context: Context) {
    val siteIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example"))
    context.startActivity(siteIntent)
}

/**
 * Full screen is only entered while a page bitmap exists. With no open PDF the tap is ignored.
 */
private fun enterFullScreenIfPdfOpen(bitmap: MutableState<Bitmap?>, fullScreenMode: MutableState<Boolean>) {
    if (pdfBitmap(bitmap) != null) { setFullScreenMode(fullScreenMode, true) }
}

@Composable
private fun RowScope.FullScreenLabel(bitmap: MutableState<Bitmap?>) {
    // Grey when no PDF is open, matching the ignored tap in enterFullScreenIfPdfOpen.
    Text("⛶", style = MaterialTheme.typography.titleLarge, color = if (pdfBitmap(bitmap) != null) Color.White else Color.DarkGray)
}

/**
 * Does nothing unless a page bitmap is shown, so a repeated close never calls closePdf twice.
 * Otherwise it clears every per-document state (page, count, OCR text, thumbnails, bookmarks,
 * notes, zoom and offset) so the next file starts from zero.
 */
private fun closePdfIfOpen(closePdf: () -> Unit, bitmap: MutableState<Bitmap?>, fullScreenMode: MutableState<Boolean>, currentPage: MutableIntState, totalPages: MutableIntState, ocrText: MutableState<String>, thumbnails: MutableState<List<Pair<Int, Bitmap>>>, bookmarkPages: MutableState<List<Int>>, notesList: MutableState<List<PageNote>>, zoom: MutableFloatState, offset: MutableState<Offset>) {
    if (pdfBitmap(bitmap) != null) {
        // Full screen is switched off before the bitmap is cleared, so full screen never shows
        // with no page.
        setFullScreenMode(fullScreenMode, false)
        closePdf(); setPdfBitmap(bitmap, null); setCurrentPage(currentPage, 0); setTotalPages(totalPages, 0); setOcrText(ocrText, ""); setThumbnails(thumbnails, emptyList()); setBookmarkPages(bookmarkPages, emptyList()); setNotesList(notesList, emptyList()); resetZoom(zoom, offset)
    }
}

@Composable
private fun RowScope.CloseLabel(bitmap: MutableState<Bitmap?>) {
    // Grey when no PDF is open, matching the no-op in closePdfIfOpen.
    Text("✕", style = MaterialTheme.typography.headlineSmall, color = if (pdfBitmap(bitmap) != null) Color.White else Color.DarkGray)
}

private fun exitFullScreen(fullScreenMode: MutableState<Boolean>) { setFullScreenMode(fullScreenMode, false) }

/**
 * The single MIME type limits the picker to PDF documents.
 */
private fun pickPdf(picker: ManagedActivityResultLauncher<Array<String>, Uri?>) { picker.launch(arrayOf("application/pdf")) }

private fun closeToolsDialog(showToolsDialog: MutableState<Boolean>) { setShowToolsDialog(showToolsDialog, false) }

@Composable
private fun MainList(picker: ManagedActivityResultLauncher<Array<String>, Uri?>, context: Context, pdfName: () -> String, pdfUri: () -> Uri?, scope: CoroutineScope, renderThumbnail: (Int) -> Bitmap?, renderPageForExport: (Int) -> Unit, showToolsDialog: MutableState<Boolean>, recentFiles: MutableState<List<String>>, showRecentDialog: MutableState<Boolean>, bitmap: MutableState<Bitmap?>, zoom: MutableFloatState, totalPages: MutableIntState, currentPage: MutableIntState, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>, jumpPageText: MutableState<String>, showJumpDialog: MutableState<Boolean>, isBusy: MutableState<Boolean>, busyText: MutableState<String>, thumbnails: MutableState<List<Pair<Int, Bitmap>>>, showThumbnailDialog: MutableState<Boolean>, bookmarkPages: MutableState<List<Int>>, showBookmarksDialog: MutableState<Boolean>, pageNoteText: MutableState<String>, showNoteDialog: MutableState<Boolean>, notesList: MutableState<List<PageNote>>, showNotesListDialog: MutableState<Boolean>, ocrText: MutableState<String>, showOcrDialog: MutableState<Boolean>, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>) {
    // The list is capped at 520dp and scrolls inside that height instead of growing with its rows.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // All state is handed on unchanged, and the rows are built in mainListContent.
        mainListContent(picker, showToolsDialog, context, recentFiles, showRecentDialog, bitmap, pdfName, zoom, totalPages, currentPage, infoTitle, infoMessage, showInfoDialog, pdfUri, jumpPageText, showJumpDialog, scope, renderThumbnail, isBusy, busyText, thumbnails, showThumbnailDialog, bookmarkPages, showBookmarksDialog, pageNoteText, showNoteDialog, notesList, showNotesListDialog, renderPageForExport, ocrText, showOcrDialog, searchKeyword, showSearchDialog)
    }
}
