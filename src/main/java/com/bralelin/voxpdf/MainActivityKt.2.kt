package com.bralelin.voxpdf

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * These helpers only read or write a single Compose state holder. A write makes every composable
 * that reads that holder recompose.
 */
fun writeBitmap(bitmapDelegate: MutableState<Bitmap?>, bitmap: Bitmap?) {
    bitmapDelegate.value = bitmap
}

fun readBitmap(bitmapDelegate: MutableState<Bitmap?>): Bitmap? = bitmapDelegate.value

/**
 * The page index is zero-based. The total page count is stored separately, so any range check
 * against it is left to the caller.
 */
fun readCurrentPage(currentPageDelegate: MutableIntState): Int = currentPageDelegate.intValue

fun writeCurrentPage(currentPageDelegate: MutableIntState, page: Int) {
    currentPageDelegate.intValue = page
}

fun readTotalPages(totalPagesDelegate: MutableIntState): Int = totalPagesDelegate.intValue

fun writeTotalPages(totalPagesDelegate: MutableIntState, pages: Int) {
    totalPagesDelegate.intValue = pages
}

fun readZoom(zoomDelegate: MutableFloatState): Float = zoomDelegate.floatValue

fun writeZoom(zoomDelegate: MutableFloatState, zoom: Float) {
    zoomDelegate.floatValue = zoom
}

fun readOffset(offsetDelegate: MutableState<Offset>): Offset = offsetDelegate.value

fun writeOffset(offsetDelegate: MutableState<Offset>, offset: Offset) {
    offsetDelegate.value = offset
}

fun readOcrText(ocrTextDelegate: MutableState<String>): String = ocrTextDelegate.value

fun writeOcrText(ocrTextDelegate: MutableState<String>, text: String) {
    ocrTextDelegate.value = text
}

private fun readShowOcrDialog(showOcrDialogDelegate: MutableState<Boolean>): Boolean = showOcrDialogDelegate.value

fun writeShowOcrDialog(showOcrDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showOcrDialogDelegate.value = show
}

private fun readInfoTitle(infoTitleDelegate: MutableState<String>): String = infoTitleDelegate.value

private fun writeInfoTitle(infoTitleDelegate: MutableState<String>, title: String) {
    infoTitleDelegate.value = title
}

private fun readInfoMessage(infoMessageDelegate: MutableState<String>): String = infoMessageDelegate.value

private fun writeInfoMessage(infoMessageDelegate: MutableState<String>, message: String) {
    infoMessageDelegate.value = message
}

private fun readShowInfoDialog(showInfoDialogDelegate: MutableState<Boolean>): Boolean = showInfoDialogDelegate.value

private fun writeShowInfoDialog(showInfoDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showInfoDialogDelegate.value = show
}

private fun readIsBusy(isBusyDelegate: MutableState<Boolean>): Boolean = isBusyDelegate.value

fun writeIsBusy(isBusyDelegate: MutableState<Boolean>, busy: Boolean) {
    isBusyDelegate.value = busy
}

private fun readBusyText(busyTextDelegate: MutableState<String>): String = busyTextDelegate.value

fun writeBusyText(busyTextDelegate: MutableState<String>, text: String) {
    busyTextDelegate.value = text
}

private fun readShowSearchDialog(showSearchDialogDelegate: MutableState<Boolean>): Boolean = showSearchDialogDelegate.value

private fun writeShowSearchDialog(showSearchDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showSearchDialogDelegate.value = show
}

private fun readSearchKeyword(searchKeywordDelegate: MutableState<String>): String = searchKeywordDelegate.value

private fun writeSearchKeyword(searchKeywordDelegate: MutableState<String>, keyword: String) {
    searchKeywordDelegate.value = keyword
}

private fun readShowJumpDialog(showJumpDialogDelegate: MutableState<Boolean>): Boolean = showJumpDialogDelegate.value

private fun writeShowJumpDialog(showJumpDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showJumpDialogDelegate.value = show
}

private fun readJumpPageText(jumpPageTextDelegate: MutableState<String>): String = jumpPageTextDelegate.value

private fun writeJumpPageText(jumpPageTextDelegate: MutableState<String>, text: String) {
    jumpPageTextDelegate.value = text
}

private fun readShowRecentDialog(showRecentDialogDelegate: MutableState<Boolean>): Boolean = showRecentDialogDelegate.value

fun writeShowRecentDialog(showRecentDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showRecentDialogDelegate.value = show
}

private fun readRecentFiles(recentFilesDelegate: MutableState<List<RecentPdf>>): List<RecentPdf> = recentFilesDelegate.value

fun writeRecentFiles(recentFilesDelegate: MutableState<List<RecentPdf>>, files: List<RecentPdf>) {
    recentFilesDelegate.value = files
}

private fun readShowThumbnailDialog(showThumbnailDialogDelegate: MutableState<Boolean>): Boolean = showThumbnailDialogDelegate.value

fun writeShowThumbnailDialog(showThumbnailDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showThumbnailDialogDelegate.value = show
}

private fun readThumbnails(thumbnailsDelegate: MutableState<List<Pair<Int, Bitmap>>>): List<Pair<Int, Bitmap>> = thumbnailsDelegate.value

fun writeThumbnails(thumbnailsDelegate: MutableState<List<Pair<Int, Bitmap>>>, thumbnails: List<Pair<Int, Bitmap>>) {
    thumbnailsDelegate.value = thumbnails
}

private fun readShowBookmarksDialog(showBookmarksDialogDelegate: MutableState<Boolean>): Boolean = showBookmarksDialogDelegate.value

fun writeShowBookmarksDialog(showBookmarksDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showBookmarksDialogDelegate.value = show
}

private fun readBookmarkPages(bookmarkPagesDelegate: MutableState<List<Int>>): List<Int> = bookmarkPagesDelegate.value

private fun writeBookmarkPages(bookmarkPagesDelegate: MutableState<List<Int>>, pages: List<Int>) {
    bookmarkPagesDelegate.value = pages
}

private fun readShowNoteDialog(showNoteDialogDelegate: MutableState<Boolean>): Boolean = showNoteDialogDelegate.value

private fun writeShowNoteDialog(showNoteDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showNoteDialogDelegate.value = show
}

private fun readPageNoteText(pageNoteTextDelegate: MutableState<String>): String = pageNoteTextDelegate.value

private fun writePageNoteText(pageNoteTextDelegate: MutableState<String>, text: String) {
    pageNoteTextDelegate.value = text
}

private fun readShowNotesListDialog(showNotesListDialogDelegate: MutableState<Boolean>): Boolean = showNotesListDialogDelegate.value

fun writeShowNotesListDialog(showNotesListDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showNotesListDialogDelegate.value = show
}

private fun readNotesList(notesListDelegate: MutableState<List<PageNote>>): List<PageNote> = notesListDelegate.value

private fun writeNotesList(notesListDelegate: MutableState<List<PageNote>>, notes: List<PageNote>) {
    notesListDelegate.value = notes
}

private fun readShowToolsDialog(showToolsDialogDelegate: MutableState<Boolean>): Boolean = showToolsDialogDelegate.value

private fun writeShowToolsDialog(showToolsDialogDelegate: MutableState<Boolean>, show: Boolean) {
    showToolsDialogDelegate.value = show
}

private fun readFullScreenMode(fullScreenModeDelegate: MutableState<Boolean>): Boolean = fullScreenModeDelegate.value

private fun writeFullScreenMode(fullScreenModeDelegate: MutableState<Boolean>, enabled: Boolean) {
    fullScreenModeDelegate.value = enabled
}

/**
 * A zoom of 1f with a zero offset is the unscaled, unpanned view.
 */
fun resetZoom(zoomDelegate: MutableFloatState, offsetDelegate: MutableState<Offset>) {
    writeZoom(zoomDelegate, 1f)
    writeOffset(offsetDelegate, Offset.Zero)
}

fun showInfo(
    infoTitleDelegate: MutableState<String>,
    infoMessageDelegate: MutableState<String>,
    showInfoDialogDelegate: MutableState<Boolean>,
    title: String,
    message: String
) {
    // The title and message are written before the flag is set, so the dialog never appears with
    // the previous text.
    writeInfoTitle(infoTitleDelegate, title)
    writeInfoMessage(infoMessageDelegate, message)
    writeShowInfoDialog(showInfoDialogDelegate, true)
}

fun onPdfPicked(
    context: Context,
    openPdf: (Uri) -> Unit,
    pdfName: () -> String,
    pageCount: () -> Int,
    renderPage: (Int) -> Bitmap,
    currentPageDelegate: MutableIntState,
    totalPagesDelegate: MutableIntState,
    bitmapDelegate: MutableState<Bitmap?>,
    ocrTextDelegate: MutableState<String>,
    zoomDelegate: MutableFloatState,
    offsetDelegate: MutableState<Offset>,
    uri: Uri?
) {
    // A null uri means nothing was picked, and every piece of viewer state is then left as it was.
    uri?.let {
        try {
            // A persistable grant keeps read access across restarts so the recent-files entry can
            // be reopened later. Its failure is ignored, and the file still opens for this
            // session.
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}

        // This runs first because pdfName, pageCount and renderPage take no uri and are called
        // only afterwards, so they read whatever openPdf set up.
        openPdf(it)
        // The recent entry is saved before any page is rendered. If pageCount or renderPage
        // throws, the entry stays saved and the page state is left partly updated.
        saveRecentPdf(context, pdfName(), it)
        // Pages are zero-based here: 0 is the first page, matching renderPage(0) below.
        writeCurrentPage(currentPageDelegate, 0)
        writeTotalPages(totalPagesDelegate, pageCount())
        // The first page is rendered right away, so the old document's bitmap is replaced before
        // anything else is shown.
        writeBitmap(bitmapDelegate, renderPage(0))
        // OCR text belongs to the previous document, so it is cleared rather than carried over.
        writeOcrText(ocrTextDelegate, "")
        // Zoom and pan from the previous document would otherwise apply to the new one.
        resetZoom(zoomDelegate, offsetDelegate)
    }
}
