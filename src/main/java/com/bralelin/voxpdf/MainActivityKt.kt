/*
 * Builds the reader's single Compose screen and the helpers it uses. VoxPdfApp holds all UI state
 * in remembered state objects and passes them, with the document callbacks it receives (open,
 * close, render, page count, name, URI), down to VoxPdfAppContent. VoxPdfAppContent draws the
 * toolbar, the zoomable and swipeable page, a busy overlay, and an AlertDialog for each show flag.
 * Menu rows built by addToolsItems first close the tools dialog, then either set another dialog
 * flag or launch a coroutine task in the screen's scope. Opening a file resets page, zoom, offset
 * and OCR text and renders page index 0. Closing clears the same state plus thumbnails, bookmarks
 * and notes.
 */
package com.bralelin.voxpdf

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root composable. The callbacks are its only access to the document, and every page index it
 * hands to renderPage is zero-based. All UI state is created here with remember, so it survives
 * recomposition but is lost when this composable leaves the tree.
 */
@Composable
fun VoxPdfApp(
    openPdf: (Uri) -> Unit,
    closePdf: () -> Unit,
    renderPage: (Int) -> Bitmap?,
    pageCount: () -> Int,
    pdfName: () -> String,
    pdfUri: () -> Uri?,
    renderPageForExport: (Int) -> Bitmap?,
    renderThumbnail: (Int) -> Bitmap?
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so coroutines launched from menu rows are cancelled
    // when this composable is removed.
    val scope = rememberCoroutineScope()
    // A null bitmap means no document is on screen. The toolbar buttons, the page view and the
    // tools menu sections all branch on this value.
    val currentPageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Zero-based page index. Every label adds 1 before showing it.
    val currentPageIndex = remember { mutableIntStateOf(0) }
    // Stays 0 when nothing is open, and is forced back to 0 when the first page of a picked file
    // fails to render.
    val totalPages = remember { mutableIntStateOf(0) }
    // 1f means unscaled. Pinch gestures multiply it, and a double tap or opening a file sets it
    // back to 1f.
    val zoom = remember { mutableFloatStateOf(1f) }
    // Pixel translation applied to the page image through graphicsLayer. It is added to while
    // panning.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Text recognised on the current page. Every page change clears it, so it never belongs to a
    // different page than the one shown.
    val ocrResultText = remember { mutableStateOf("") }
    val showOcrDialog = remember { mutableStateOf(false) }
    val infoDialogTitle = remember { mutableStateOf("") }
    val infoDialogMessage = remember { mutableStateOf("") }
    val showInfoDialog = remember { mutableStateOf(false) }
    // While true, the menu, full-screen and close buttons are disabled and the dimmed overlay with
    // busyText is drawn over the screen.
    val isBusy = remember { mutableStateOf(false) }
    val busyText = remember { mutableStateOf("") }
    val showSearchDialog = remember { mutableStateOf(false) }
    val searchKeyword = remember { mutableStateOf("") }
    val showJumpDialog = remember { mutableStateOf(false) }
    val jumpPageInput = remember { mutableStateOf("") }
    val showRecentDialog = remember { mutableStateOf(false) }
    // Read from storage once, on first composition. The Recent Files menu row reloads it each time
    // it is chosen.
    val recentPdfList = remember { mutableStateOf(loadRecentPdfs(context)) }
    val showThumbnailDialog = remember { mutableStateOf(false) }
    // Each pair holds a page index and its thumbnail bitmap. Closing the document empties it.
    val thumbnailList = remember { mutableStateOf<List<Pair<Int, Bitmap>>>(emptyList()) }
    val showBookmarksDialog = remember { mutableStateOf(false) }
    val bookmarkPages = remember { mutableStateOf<List<Int>>(emptyList()) }
    val showNoteDialog = remember { mutableStateOf(false) }
    val pageNoteInput = remember { mutableStateOf("") }
    val showNotesListDialog = remember { mutableStateOf(false) }
    val pageNotesList = remember { mutableStateOf<List<PageNote>>(emptyList()) }
    val showToolsDialog = remember { mutableStateOf(false) }
    // Full-screen mode hides the toolbar, the file label, the swipe hint and the footer, and
    // removes the outer padding.
    val fullScreenMode = remember { mutableStateOf(false) }

    // The OpenDocument contract hands back null when the user cancels, and the let block is then
    // skipped, so the current state stays as it was.
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { pickedUri: Uri ->
            openPdf(pickedUri)
            // pdfName() is called only after openPdf has run, so the name saved with the URI is
            // queried once the new file is open.
            saveRecentPdf(context, pdfName(), pickedUri)
            // Page, OCR text, zoom and offset are reset before the first render, so the new
            // document never shows the previous file's zoom or OCR text.
            currentPageIndex.intValue = 0
            totalPages.intValue = pageCount()
            ocrResultText.value = ""
            zoom.floatValue = 1f
            offset.value = Offset.Zero
            // The first page is rendered in a later main-looper message rather than inside this
            // result callback. Until that message runs, currentPageBitmap still holds whatever it
            // had before.
            Handler(Looper.getMainLooper()).post {
                currentPageBitmap.value = renderPage(0)
                // On a null render, a toast is shown and totalPages drops to 0. With the bitmap
                // still null, the content area shows the Open PDF button again.
                if (currentPageBitmap.value == null) {
                    Toast.makeText(context, "Failed to render page", Toast.LENGTH_SHORT).show()
                    totalPages.intValue = 0
                }
            }
        }
    }

    // A recent file opens the way a picked file does.
    val openRecentPdf: (String) -> Unit = { uri -> onPdfPicked(context, openPdf, pdfName, pageCount, renderPage, currentPageIndex, totalPages, currentPageBitmap, ocrResultText, zoom, offset, uri.toUri()) }

    // Every state object and callback is passed by position, and many have the same type (there
    // are several MutableState<Boolean> flags). The order must match VoxPdfAppContent's parameter
    // list exactly, because a swap would still compile but wire the wrong flag.
    MaterialTheme(content = { VoxPdfAppContent(fullScreenMode, pdfName, renderPage, isBusy, showToolsDialog, context, closePdf, currentPageBitmap, currentPageIndex, totalPages, ocrResultText, thumbnailList, bookmarkPages, pageNotesList, zoom, offset, pickPdf, busyText, pdfUri, scope, renderThumbnail, renderPageForExport, recentPdfList, showRecentDialog, infoDialogTitle, infoDialogMessage, showInfoDialog, jumpPageInput, showJumpDialog, showThumbnailDialog, showBookmarksDialog, pageNoteInput, showNoteDialog, showNotesListDialog, showOcrDialog, searchKeyword, showSearchDialog, openRecentPdf, pageCount) })
}

/**
 * The read and write helpers below wrap one Compose state holder each. A write replaces the
 * snapshot value, which schedules recomposition of every composable that read it. This lets plain,
 * non-composable functions drive the screen.
 */
fun writeBitmap(bitmapDelegate: MutableState<Bitmap?>, bitmap: Bitmap?) {
    bitmapDelegate.value = bitmap
}

fun readBitmap(bitmapDelegate: MutableState<Bitmap?>): Bitmap? = bitmapDelegate.value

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

fun writeBookmarkPages(bookmarkPagesDelegate: MutableState<List<Int>>, pages: List<Int>) {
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
 * Returns the page to its unscaled, centred position. The double-tap handler does the same by
 * writing the two states directly.
 */
fun resetZoom(zoomDelegate: MutableFloatState, offsetDelegate: MutableState<Offset>) {
    writeZoom(zoomDelegate, 1f)
    writeOffset(offsetDelegate, Offset.Zero)
}

/**
 * Sets the title and message before the flag. All three are snapshot state, so the info dialog
 * shows the new texts when it next composes.
 */
fun showInfo(
    infoTitleDelegate: MutableState<String>,
    infoMessageDelegate: MutableState<String>,
    showInfoDialogDelegate: MutableState<Boolean>,
    title: String,
    message: String
) {
    writeInfoTitle(infoTitleDelegate, title)
    writeInfoMessage(infoMessageDelegate, message)
    writeShowInfoDialog(showInfoDialogDelegate, true)
}

/**
 * Opens a document from a URI. openRecentPdf uses it. Unlike the picker callback, it tries to keep
 * a persistable read grant and renders page 0 inline instead of posting it. A null uri does
 * nothing.
 */
fun onPdfPicked(
    context: Context,
    openPdf: (Uri) -> Unit,
    pdfName: () -> String,
    pageCount: () -> Int,
    renderPage: (Int) -> Bitmap?,
    currentPageDelegate: MutableIntState,
    totalPagesDelegate: MutableIntState,
    bitmapDelegate: MutableState<Bitmap?>,
    ocrTextDelegate: MutableState<String>,
    zoomDelegate: MutableFloatState,
    offsetDelegate: MutableState<Offset>,
    uri: Uri?
) {
    uri?.let {
        try {
            // takePersistableUriPermission throws when the URI was not granted with a persistable
            // flag. Any exception is caught and ignored, so opening goes ahead either way.
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}

        // openPdf runs before pdfName() and pageCount() are called, so both are asked about the
        // document just opened.
        openPdf(it)
        saveRecentPdf(context, pdfName(), it)
        writeCurrentPage(currentPageDelegate, 0)
        writeTotalPages(totalPagesDelegate, pageCount())
        // A null render result is stored as is. The bitmap then stays null and the screen keeps
        // showing the Open PDF button.
        writeBitmap(bitmapDelegate, renderPage(0))
        writeOcrText(ocrTextDelegate, "")
        resetZoom(zoomDelegate, offsetDelegate)
    }
}

// Screen body of the reader: toolbar, page view with zoom and swipe gestures, busy overlay and dialogs.
@Composable
fun VoxPdfAppContent(
    fullScreenMode: MutableState<Boolean>,
    pdfName: () -> String,
    renderPage: (Int) -> Bitmap?,
    isBusy: MutableState<Boolean>,
    showToolsDialog: MutableState<Boolean>,
    context: Context,
    closePdf: () -> Unit,
    bitmap: MutableState<Bitmap?>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    ocrText: MutableState<String>,
    thumbnails: MutableState<List<Pair<Int, Bitmap>>>,
    bookmarkPages: MutableState<List<Int>>,
    notesList: MutableState<List<PageNote>>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busyText: MutableState<String>,
    pdfUri: () -> Uri?,
    scope: CoroutineScope,
    renderThumbnail: (Int) -> Bitmap?,
    renderPageForExport: (Int) -> Bitmap?,
    recentFiles: MutableState<List<RecentPdf>>,
    showRecentDialog: MutableState<Boolean>,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>,
    jumpPageText: MutableState<String>,
    showJumpDialog: MutableState<Boolean>,
    showThumbnailDialog: MutableState<Boolean>,
    showBookmarksDialog: MutableState<Boolean>,
    pageNoteText: MutableState<String>,
    showNoteDialog: MutableState<Boolean>,
    showNotesListDialog: MutableState<Boolean>,
    showOcrDialog: MutableState<Boolean>,
    searchKeyword: MutableState<String>,
    showSearchDialog: MutableState<Boolean>,
    openPdf: (String) -> Unit,
    pageCount: () -> Int
) {
    // Shows a zero-based page: the one lambda that the thumbnail, notes, bookmarks and recent
    // lists hand their page to.
    val showPage: (Int) -> Unit = { page ->
        currentPage.intValue = page
        bitmap.value = renderPage(page)
        ocrText.value = ""
    }

    // The Box stacks its children: the main column is drawn first, and the busy overlay declared
    // after it is drawn on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101010))
    ) {
        // Full-screen mode drops the 12.dp padding so the page can use the whole screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (fullScreenMode.value) 0.dp else 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The toolbar exists only outside full-screen mode. Leaving full screen happens
            // through the Exit button drawn over the page.
            if (!fullScreenMode.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Opens the tools dialog. It is disabled while a background task is running.
                    TextButton(
                        onClick = { showToolsDialog.value = true },
                        modifier = Modifier.width(48.dp),
                        enabled = !isBusy.value,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text("☰", color = Color.White)
                    }

                    // weight(1f) gives the title column all the width left between the fixed 48.dp
                    // menu button and the 96.dp row of right-side buttons.
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "VoxPDF Reader",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // Opens the project site in an external app through an ACTION_VIEW intent.
                        TextButton(
                            onClick = { openProjectSite(context) },
                            modifier = Modifier.height(20.dp),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text("About", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                        }
                    }

                    Row(
                        modifier = Modifier.width(96.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Enabled only while a page is shown and no task is running.
                        // enterFullScreenIfPdfOpen checks for a page again before switching.
                        TextButton(
                            onClick = { enterFullScreenIfPdfOpen(bitmap, fullScreenMode) },
                            modifier = Modifier.width(48.dp),
                            enabled = bitmap.value != null && !isBusy.value,
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            FullScreenLabel(bitmap)
                        }
                        // Closes the document and clears all per-document state. The button is
                        // disabled while no page is shown.
                        TextButton(
                            onClick = {
                                closePdfIfOpen(
                                    closePdf, bitmap, fullScreenMode, currentPage, totalPages, ocrText,
                                    thumbnails, bookmarkPages, notesList, zoom, offset
                                )
                            },
                            modifier = Modifier.width(48.dp),
                            enabled = bitmap.value != null && !isBusy.value,
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            CloseLabel(bitmap)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

            // The page view is composed only while a page bitmap exists. Otherwise the same
            // weighted area shows the Open PDF button.
            if (bitmap.value != null) {
                if (!fullScreenMode.value) {
                    // Example: with currentPage 2 and totalPages 10, the label ends with "Page 3 /
                    // 10".
                    Text(
                        "${pdfName()}  |  Page ${currentPage.intValue + 1} / ${totalPages.intValue}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(6.dp))
                }

                // weight(1f) gives the page all remaining height. clipToBounds keeps a zoomed or
                // panned image from drawing over the toolbar and labels.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clipToBounds()
                        .background(if (fullScreenMode.value) Color.Black else Color(0xFF1A1A1A))
                        .pointerInput(Unit) {
                            // Each gesture event multiplies zoom by that frame's factor. For
                            // example, two frames of 1.1 starting from 1.0 give 1.21. The pan
                            // delta is added to the offset in pixels.
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                zoom.floatValue *= gestureZoom
                                offset.value += pan
                            }
                        }
                        .pointerInput(Unit) {
                            // A double tap puts zoom and offset back to their starting values,
                            // without changing the page.
                            detectTapGestures(onDoubleTap = {
                                zoom.floatValue = 1f
                                offset.value = Offset.Zero
                            })
                        }
                        .pointerInput(currentPage.intValue, totalPages.intValue, zoom.floatValue) {
                            // Horizontal swipe turns the page when not zoomed in
                            var dragTotal = 0f
                            // The pointerInput block is keyed on page, page count and zoom, so the
                            // detector restarts whenever one of them changes. dragTotal also
                            // starts again at 0 with each drag.
                            detectHorizontalDragGestures(
                                onDragStart = { dragTotal = 0f },
                                onDragEnd = {
                                    if (zoom.floatValue <= 1f && totalPages.intValue > 0) {
                                        // Only the sign of the summed drag matters. For example,
                                        // dragTotal -140 on page index 3 targets index 4, while
                                        // +60 targets index 2.
                                        val target = when {
                                            dragTotal < 0 -> currentPage.intValue + 1
                                            dragTotal > 0 -> currentPage.intValue - 1
                                            else -> currentPage.intValue
                                        }
                                        // The range check stops page turns past either end. For
                                        // example, on the last index 4 of 5 pages, target 5 is
                                        // outside 0 until 5, so nothing changes. A zero drag keeps
                                        // target equal to the current page and also does nothing.
                                        if (target != currentPage.intValue && target in 0 until totalPages.intValue) {
                                            currentPage.intValue = target
                                            // The new page is rendered synchronously on the main
                                            // thread when the drag ends. The bitmap state then
                                            // recomposes the Image.
                                            bitmap.value = renderPage(target)
                                            ocrText.value = ""
                                            // Only the offset is reset. Zoom is left as it was,
                                            // which this branch already limits to at most 1f.
                                            offset.value = Offset.Zero
                                        }
                                    }
                                },
                                onHorizontalDrag = { _, amount -> dragTotal += amount }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The non-null assertion relies on the enclosing bitmap.value != null check.
                    // graphicsLayer scales and shifts only the drawing, so the layout size of the
                    // Image does not change with zoom.
                    Image(
                        bitmap = bitmap.value!!.asImageBitmap(),
                        contentDescription = "PDF Page",
                        modifier = Modifier
                            .then(if (fullScreenMode.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                            .graphicsLayer(
                                scaleX = zoom.floatValue,
                                scaleY = zoom.floatValue,
                                translationX = offset.value.x,
                                translationY = offset.value.y
                            ),
                        contentScale = ContentScale.Fit
                    )

                    // In full-screen mode, an Exit button and a page label are overlaid in the
                    // top-right corner of the page box, because the toolbar is gone.
                    if (fullScreenMode.value) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp),
                            horizontalAlignment = Alignment.End
                        ) {
                            TextButton(
                                onClick = { fullScreenMode.value = false },
                                modifier = Modifier.height(34.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                Text("Exit", color = Color.White)
                            }
                            Text(
                                "Page ${currentPage.intValue + 1} / ${totalPages.intValue}",
                                color = Color.White,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }

                if (!fullScreenMode.value) {
                    Spacer(Modifier.height(4.dp))
                }
                if (!fullScreenMode.value) {
                    Text(
                        "Swipe left/right to change page",
                        color = Color.Gray,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(4.dp))
                }
            } else {
                // With no page shown, this area offers only the Open PDF button. It launches the
                // same picker through pickPdf with the PDF MIME filter.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    TextButton(onClick = { pickPdf(picker) }) {
                        Text("Open PDF")
                    }
                }
            }

            if (!fullScreenMode.value) {
                // The footer is shown only outside full-screen mode.
                FooterBralelin()
            }
        }

        // Declared after the main column inside the Box, so it is drawn above everything else. Its
        // 0xAA alpha black background dims the screen behind the message.
        if (isBusy.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xAA000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .background(Color(0xFF202020))
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(busyText.value, color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("Please wait...", color = Color.LightGray, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }

    // Each dialog below is composed only while its flag is true, and dismissing it sets the flag
    // back to false. They sit outside the Box, so the busy overlay does not affect them.
    if (showToolsDialog.value) {
        AlertDialog(
            onDismissRequest = { showToolsDialog.value = false },
            confirmButton = { closeToolsButton(showToolsDialog) },
            title = { Text("Tools") },
            text = {
                MainList(
                    picker, context, pdfName, pdfUri, scope, renderThumbnail, renderPageForExport,
                    showToolsDialog, recentFiles, showRecentDialog, bitmap, zoom, totalPages, currentPage,
                    infoTitle, infoMessage, showInfoDialog, jumpPageText, showJumpDialog, isBusy, busyText,
                    thumbnails, showThumbnailDialog, bookmarkPages, showBookmarksDialog, pageNoteText,
                    showNoteDialog, notesList, showNotesListDialog, ocrText, showOcrDialog, searchKeyword,
                    showSearchDialog
                )
            }
        )
    }

    // The OCR dialog shows ocrText for the current page. It has a copy button and a row of further
    // actions.
    if (showOcrDialog.value) {
        AlertDialog(
            onDismissRequest = { showOcrDialog.value = false },
            confirmButton = { CopyOcrButton(context, ocrText) },
            dismissButton = {
                ActionRow(
                    scope, context, pdfName, ocrText, currentPage, showOcrDialog,
                    infoTitle, infoMessage, showInfoDialog
                )
            },
            title = { Text("OCR Text") },
            text = { OcrTextPanel(ocrText) }
        )
    }

    // pdfName() and currentPage are read each time the dialog composes. Because edits to
    // pageNoteText recompose it, the Save button always receives the latest typed text.
    if (showNoteDialog.value) {
        AlertDialog(
            onDismissRequest = { showNoteDialog.value = false },
            confirmButton = {
                SaveNoteButton(context, pdfName(), currentPage.intValue, pageNoteText.value, showNoteDialog) { title, message ->
                    showInfo(infoTitle, infoMessage, showInfoDialog, title, message)
                }
            },
            dismissButton = { NoteActionsRow(context, pdfName(), currentPage.intValue, pageNoteText, showNoteDialog) },
            title = { NoteTitle(currentPage) },
            text = { PageNoteColumn(pdfName(), pageNoteText.value, pageNoteText) }
        )
    }

    // Lists saved notes. Its content receives showPage, so choosing a note goes through the same
    // page-change path as the other lists.
    if (showNotesListDialog.value) {
        AlertDialog(
            onDismissRequest = { showNotesListDialog.value = false },
            confirmButton = { NotesListDismissButton(showNotesListDialog) },
            dismissButton = {
                NotesListActionRow(
                    scope, context, pdfName, showNotesListDialog, infoTitle, infoMessage,
                    showInfoDialog, notesList
                )
            },
            title = { Text("Notes") },
            text = {
                NotesListDialogContent(
                    totalPages, showPage, notesList, showNotesListDialog, context, currentPage, bitmap,
                    ocrText, zoom, offset
                )
            }
        )
    }

    // Bookmarks dialog. The dismiss slot holds a clear-all action rather than a plain cancel
    // button.
    if (showBookmarksDialog.value) {
        AlertDialog(
            onDismissRequest = { showBookmarksDialog.value = false },
            confirmButton = { BookmarksCloseButton(showBookmarksDialog) },
            dismissButton = { ClearBookmarksButton(context, pdfName, bookmarkPages, showBookmarksDialog) },
            title = { Text("Bookmarks") },
            text = {
                BookmarksDialogContent(
                    showPage, context, pdfName, bookmarkPages, totalPages, currentPage, bitmap, ocrText,
                    zoom, offset, showBookmarksDialog
                )
            }
        )
    }

    // Shows the thumbnails already stored in the thumbnails state. Choosing one hands its page to
    // showPage.
    if (showThumbnailDialog.value) {
        AlertDialog(
            onDismissRequest = { showThumbnailDialog.value = false },
            confirmButton = { DismissThumbnailButton(showThumbnailDialog) },
            title = { Text("Thumbnails") },
            text = {
                ThumbnailGrid(
                    showPage, thumbnails, currentPage, bitmap, ocrText, zoom, offset, showThumbnailDialog
                )
            }
        )
    }

    // Recent files dialog. It gets openRecentPdf as openPdf, so picking an entry runs onPdfPicked
    // with that entry's URI string parsed by toUri.
    if (showRecentDialog.value) {
        AlertDialog(
            onDismissRequest = { showRecentDialog.value = false },
            confirmButton = { CloseRecentButton(showRecentDialog) },
            dismissButton = { ClearRecentFilesButton(context, recentFiles, showRecentDialog) },
            title = { Text("Recent Files") },
            text = {
                RecentFilesList(
                    openPdf, context, pageCount, showPage, recentFiles, currentPage, totalPages,
                    bitmap, ocrText, zoom, offset, showRecentDialog
                )
            }
        )
    }

    // Go-to-page dialog. The confirm button receives everything it needs to change page, zoom and
    // offset itself.
    if (showJumpDialog.value) {
        AlertDialog(
            onDismissRequest = { showJumpDialog.value = false },
            confirmButton = {
                JumpPageConfirmButton(
                    context, renderPage, jumpPageText, totalPages, currentPage, bitmap, ocrText,
                    zoom, offset, showJumpDialog
                )
            },
            dismissButton = { JumpPageDismissButton(showJumpDialog) },
            title = { Text("Go to Page") },
            text = { JumpPageDialogText(totalPages, jumpPageText) }
        )
    }

    // Search dialog. Its confirm button gets the export renderer and the busy state for the search
    // it runs.
    if (showSearchDialog.value) {
        AlertDialog(
            onDismissRequest = { showSearchDialog.value = false },
            confirmButton = {
                searchButton(
                    context, scope, renderPageForExport, searchKeyword, showSearchDialog, isBusy,
                    totalPages, busyText, infoTitle, infoMessage, showInfoDialog
                )
            },
            dismissButton = { closeSearchButton(showSearchDialog) },
            title = { Text("Search") },
            text = { SearchDialogText(searchKeyword) }
        )
    }

    // Generic message dialog filled by showInfo. It is composed last, so it appears above the
    // other dialogs.
    if (showInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showInfoDialog.value = false },
            confirmButton = { infoOkButton(showInfoDialog) },
            title = { infoTitleText(infoTitle) },
            text = { infoMessageText(infoMessage) }
        )
    }
}

// Small click actions of the viewer's toolbar and dialogs, their button labels, and the
// composable that builds the main lazy list.

private fun openToolsDialog(showToolsDialog: MutableState<Boolean>) {
    writeShowToolsDialog(showToolsDialog, true)
}

/**
 * Starts an ACTION_VIEW intent for the project site, using the context of the screen.
 */
private fun openProjectSite(context: Context) {
    val siteIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example"))
    context.startActivity(siteIntent)
}

/**
 * Switches to full screen only while a page is loaded, so the full-screen layout always has a page
 * to show.
 */
private fun enterFullScreenIfPdfOpen(bitmap: MutableState<Bitmap?>, fullScreenMode: MutableState<Boolean>) {
    if (readBitmap(bitmap) != null) { writeFullScreenMode(fullScreenMode, true) }
}

@Composable
private fun RowScope.FullScreenLabel(bitmap: MutableState<Bitmap?>) {
    // The glyph is grey when no page is loaded, matching the disabled state of its button.
    Text("⛶", style = MaterialTheme.typography.titleLarge, color = if (readBitmap(bitmap) != null) Color.White else Color.DarkGray)
}

/**
 * Full screen is turned off first, then the document is closed and every per-document state is
 * emptied. Once the bitmap is null, the screen shows the Open PDF button again. The guard makes
 * this a no-op when nothing is open.
 */
private fun closePdfIfOpen(closePdf: () -> Unit, bitmap: MutableState<Bitmap?>, fullScreenMode: MutableState<Boolean>, currentPage: MutableIntState, totalPages: MutableIntState, ocrText: MutableState<String>, thumbnails: MutableState<List<Pair<Int, Bitmap>>>, bookmarkPages: MutableState<List<Int>>, notesList: MutableState<List<PageNote>>, zoom: MutableFloatState, offset: MutableState<Offset>) {
    if (readBitmap(bitmap) != null) {
        writeFullScreenMode(fullScreenMode, false)
        closePdf(); writeBitmap(bitmap, null); writeCurrentPage(currentPage, 0); writeTotalPages(totalPages, 0); writeOcrText(ocrText, ""); writeThumbnails(thumbnails, emptyList()); writeBookmarkPages(bookmarkPages, emptyList()); writeNotesList(notesList, emptyList()); resetZoom(zoom, offset)
    }
}

@Composable
private fun RowScope.CloseLabel(bitmap: MutableState<Bitmap?>) {
    Text("✕", style = MaterialTheme.typography.headlineSmall, color = if (readBitmap(bitmap) != null) Color.White else Color.DarkGray)
}

private fun exitFullScreen(fullScreenMode: MutableState<Boolean>) { writeFullScreenMode(fullScreenMode, false) }

/**
 * Asks the system picker for documents of the PDF MIME type only. The result goes to the
 * launcher's callback.
 */
private fun pickPdf(picker: ManagedActivityResultLauncher<Array<String>, Uri?>) { picker.launch(arrayOf("application/pdf")) }

private fun closeToolsDialog(showToolsDialog: MutableState<Boolean>) { writeShowToolsDialog(showToolsDialog, false) }

/**
 * Content of the tools dialog. The list is capped at 520.dp so a long menu scrolls inside the
 * dialog instead of growing past it.
 */
@Composable
private fun MainList(picker: ManagedActivityResultLauncher<Array<String>, Uri?>, context: Context, pdfName: () -> String, pdfUri: () -> Uri?, scope: CoroutineScope, renderThumbnail: (Int) -> Bitmap?, renderPageForExport: (Int) -> Bitmap?, showToolsDialog: MutableState<Boolean>, recentFiles: MutableState<List<RecentPdf>>, showRecentDialog: MutableState<Boolean>, bitmap: MutableState<Bitmap?>, zoom: MutableFloatState, totalPages: MutableIntState, currentPage: MutableIntState, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>, jumpPageText: MutableState<String>, showJumpDialog: MutableState<Boolean>, isBusy: MutableState<Boolean>, busyText: MutableState<String>, thumbnails: MutableState<List<Pair<Int, Bitmap>>>, showThumbnailDialog: MutableState<Boolean>, bookmarkPages: MutableState<List<Int>>, showBookmarksDialog: MutableState<Boolean>, pageNoteText: MutableState<String>, showNoteDialog: MutableState<Boolean>, notesList: MutableState<List<PageNote>>, showNotesListDialog: MutableState<Boolean>, ocrText: MutableState<String>, showOcrDialog: MutableState<Boolean>, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // All state is handed on unchanged, and the rows are built in addToolsItems.
        addToolsItems(picker, showToolsDialog, context, recentFiles, showRecentDialog, bitmap, pdfName, zoom, totalPages, currentPage, infoTitle, infoMessage, showInfoDialog, pdfUri, jumpPageText, showJumpDialog, scope, renderThumbnail, isBusy, busyText, thumbnails, showThumbnailDialog, bookmarkPages, showBookmarksDialog, pageNoteText, showNoteDialog, notesList, showNotesListDialog, renderPageForExport, ocrText, showOcrDialog, searchKeyword, showSearchDialog)
    }
}

// Builds the tools menu list. The document tools are only offered while a page bitmap is loaded.
fun LazyListScope.addToolsItems(
    pdfPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showToolsMenu: MutableState<Boolean>,
    context: Context,
    recentPdfs: MutableState<List<RecentPdf>>,
    showRecentFiles: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
    pdfName: () -> String,
    zoom: MutableFloatState,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>,
    pdfUri: () -> Uri?,
    jumpPage: MutableState<String>,
    showJumpToPage: MutableState<Boolean>,
    scope: CoroutineScope,
    renderThumbnail: (Int) -> Bitmap?,
    isBusy: MutableState<Boolean>,
    busyText: MutableState<String>,
    thumbnails: MutableState<List<Pair<Int, Bitmap>>>,
    showThumbnails: MutableState<Boolean>,
    bookmarks: MutableState<List<Int>>,
    showBookmarks: MutableState<Boolean>,
    noteText: MutableState<String>,
    showNoteEditor: MutableState<Boolean>,
    notes: MutableState<List<PageNote>>,
    showNotes: MutableState<Boolean>,
    renderPageForExport: (Int) -> Bitmap?,
    ocrText: MutableState<String>,
    showOcrDialog: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>
) {

    // Top spacer, followed by the two rows that are always shown: Open PDF and Recent Files.
    item { Spacer(modifier = Modifier.height(20.dp)) }

    item {
        openPdfItem(pdfPicker, showToolsMenu)
    }

    item {
        recentFilesItem(context, showToolsMenu, recentPdfs, showRecentFiles)
    }

    // This check is read each time the list content is rebuilt, so loading or closing a document
    // adds or removes all the sections below.
    if (bitmap.value != null) {

        item { Spacer(modifier = Modifier.height(12.dp)) }

        item {

            // Section headings use GoldPrimary at 14.sp bold. The same Text setup is repeated for
            // every heading below.
            Text(
                text = "DOCUMENT TOOLS",
                color = GoldPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        item {
            // Shows file name, page count, current page and zoom in the info dialog.
            pdfInfoItem(
                pdfName,
                showToolsMenu,
                zoom,
                totalPages,
                currentPage,
                infoTitle,
                infoMessage,
                showInfoDialog
            )
        }

        item {
            // Receives the document URI and name for sharing.
            shareItem(context, pdfUri, pdfName, showToolsMenu)
        }

        item { Spacer(modifier = Modifier.height(12.dp)) }

        item {

            Text(
                text = "NAVIGATION",
                color = GoldPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        item {
            jumpItem(showToolsMenu, currentPage, jumpPage, showJumpToPage)
        }

        item {
            // Gets the thumbnail renderer and the busy state for building thumbnails before its
            // dialog opens.
            thumbnailItem(
                scope,
                renderThumbnail,
                showToolsMenu,
                isBusy,
                busyText,
                totalPages,
                thumbnails,
                showThumbnails
            )
        }

        item { Spacer(modifier = Modifier.height(12.dp)) }

        item {

            Text(
                text = "EXPORT TOOLS",
                color = GoldPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        item {
            // Adds the current page as a bookmark and reports the result through the info dialog.
            bookmarkItem(
                context,
                pdfName,
                currentPage,
                showToolsMenu,
                infoTitle,
                infoMessage,
                showInfoDialog
            )
        }

        item {
            viewBookmarksItem(context, pdfName, showToolsMenu, bookmarks, showBookmarks)
        }

        item { Spacer(modifier = Modifier.height(12.dp)) }

        item {

            Text(
                text = "NOTES",
                color = GoldPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        item {
            // Opens the note editor for the current page, with the shared note text state.
            noteItem(context, pdfName, showToolsMenu, currentPage, noteText, showNoteEditor)
        }

        item {
            notesListItem(context, pdfName, showToolsMenu, notes, showNotes)
        }

        item { Spacer(modifier = Modifier.height(12.dp)) }

        item {

            Text(
                text = "BATCH TOOLS",
                color = GoldPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        item {
            // Exports the current page with the export renderer and reports the result through the
            // info dialog.
            saveCurrentPageItem(
                scope,
                context,
                renderPageForExport,
                pdfName,
                showToolsMenu,
                currentPage,
                infoTitle,
                infoMessage,
                showInfoDialog
            )
        }

        item {
            // Exports every page. It needs totalPages and the busy state to show progress across
            // the document.
            exportAllPagesItem(
                scope,
                context,
                pdfName,
                renderPageForExport,
                showToolsMenu,
                isBusy,
                busyText,
                totalPages,
                infoTitle,
                infoMessage,
                showInfoDialog
            )
        }

        item { Spacer(modifier = Modifier.height(12.dp)) }

        item {

            Text(
                text = "OCR TOOLS",
                color = GoldPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        item {
            // Runs OCR on the bitmap currently on screen and fills ocrText for the OCR dialog.
            ocrCurrentPageItem(
                scope,
                showToolsMenu,
                isBusy,
                busyText,
                bitmap,
                ocrText,
                showOcrDialog
            )
        }

        item {
            // OCR over all pages. It renders pages with the export renderer rather than the
            // on-screen bitmap.
            ocrEntirePdfItem(
                scope,
                context,
                pdfName,
                renderPageForExport,
                showToolsMenu,
                isBusy,
                busyText,
                totalPages,
                infoTitle,
                infoMessage,
                showInfoDialog
            )
        }

        item {
            // Opens the search dialog with an empty keyword.
            searchOcrItem(showToolsMenu, searchQuery, showSearch)
        }
    }
}

@Composable
fun LazyItemScope.openPdfItem(
    pdfPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showToolsMenu: MutableState<Boolean>
) {
    // The click lambda is remembered per launcher, so it is not rebuilt on every recomposition. It
    // closes the tools dialog before launching the picker.
    VoxMenuItem("📂 Open PDF", remember(pdfPicker) {
        {
            writeShowToolsDialog(showToolsMenu, false); pdfPicker.launch(arrayOf("application/pdf"))
        }
    })
}

@Composable
fun LazyItemScope.recentFilesItem(
    context: Context,
    showToolsMenu: MutableState<Boolean>,
    recentPdfs: MutableState<List<RecentPdf>>,
    showRecentFiles: MutableState<Boolean>
) {
    // Reloads the recent list from storage before showing its dialog, so entries saved since the
    // first composition appear.
    VoxMenuItem("🕘 Recent Files", remember(context) {
        {
            writeShowToolsDialog(
                showToolsMenu, false
            ); writeRecentFiles(recentPdfs, loadRecentPdfs(context)); writeShowRecentDialog(
            showRecentFiles,
            true
        )
        }
    })
}

@Composable
fun LazyItemScope.pdfInfoItem(
    pdfName: () -> String,
    showToolsMenu: MutableState<Boolean>,
    zoom: MutableFloatState,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    // Builds the info text when clicked. Example: page index 2 of 12 at zoom 1.5 gives "Current
    // Page: 3 / 12" and "Zoom: 150%". toInt truncates, so a zoom of 1.234 shows 123%.
    VoxMenuItem("📄 PDF Information", remember(pdfName) {
        {
            writeShowToolsDialog(showToolsMenu, false); showInfo(
            infoTitle,
            infoMessage,
            showInfoDialog,
            "PDF Info",
            "File:\n${pdfName()}\n\nPages:\n${readTotalPages(totalPages)}\n\nCurrent Page:\n${
                readCurrentPage(
                    currentPage
                ) + 1
            } / ${readTotalPages(totalPages)}\n\nZoom:\n${(readZoom(zoom) * 100).toInt()}%\n\nTools Ready:\nPDF Reader\nJPEG Export\nExport All JPG\nOCR Page\nOCR All\nSearch OCR\nJump To Page\nShare PDF\nClose PDF"
        )
        }
    })
}

// Menu items of the tools sheet and their click handling, which start export, OCR
// and search work.

// Colours of the tools menu: section headings and its Close button.
val GoldPrimary = Color(0xFFB8860B)
val Cyan = Color(0xFF00838F)


/**
 * Shared by the menu rows and the Close button, so every row closes the tools dialog before doing
 * its work.
 */
fun hideToolsDialog(dialog: MutableState<Boolean>) { dialog.value = false }

@Composable fun LazyItemScope.saveCurrentPageItem(
    scope: CoroutineScope, context: Context, renderPageForExport: (Int) -> Bitmap?,
    pdfName: () -> String, showToolsDialog: MutableState<Boolean>, currentPage: MutableIntState,
    infoTitle: MutableState<String>, infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    // The dialog is hidden before the coroutine starts, and the save task then runs in the
    // screen's scope. The task reports success or failure through the info dialog states it is
    // given.
    VoxMenuItem("🖼 Save Current Page as JPEG") {
        hideToolsDialog(showToolsDialog)
        scope.launch { saveCurrentPageTask(context, renderPageForExport, pdfName, currentPage, infoTitle, infoMessage, showInfoDialog) }
    }
}

@Composable fun LazyItemScope.exportAllPagesItem(
    scope: CoroutineScope, context: Context, pdfName: () -> String,
    renderPageForExport: (Int) -> Bitmap?, showToolsDialog: MutableState<Boolean>,
    isBusy: MutableState<Boolean>, busyText: MutableState<String>, totalPages: MutableIntState,
    infoTitle: MutableState<String>, infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    // Launches the export-all task. It receives isBusy and busyText, which drive the overlay while
    // it runs.
    VoxMenuItem("🗂 Export All Pages as JPEG") {
        hideToolsDialog(showToolsDialog)
        scope.launch { exportAllPagesTask(context, pdfName, renderPageForExport, isBusy, busyText, totalPages, infoTitle, infoMessage, showInfoDialog) }
    }
}

@Composable fun LazyItemScope.ocrCurrentPageItem(
    scope: CoroutineScope, showToolsDialog: MutableState<Boolean>, isBusy: MutableState<Boolean>,
    busyText: MutableState<String>, bitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>, showOcrDialog: MutableState<Boolean>
) {
    // Launches OCR on the current bitmap. The task receives the OCR dialog flag to show its
    // result.
    VoxMenuItem("🔍 OCR Current Page") {
        hideToolsDialog(showToolsDialog)
        scope.launch { ocrReadTask(isBusy, busyText, bitmap, ocrText, showOcrDialog) }
    }
}

@Composable fun LazyItemScope.ocrEntirePdfItem(
    scope: CoroutineScope, context: Context, pdfName: () -> String,
    renderPageForExport: (Int) -> Bitmap?, showToolsDialog: MutableState<Boolean>,
    isBusy: MutableState<Boolean>, busyText: MutableState<String>,
    totalPages: MutableIntState, infoTitle: MutableState<String>,
    infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>
) {
    // Launches OCR over the whole document in the screen's scope. It is cancelled with that scope
    // if the screen leaves composition.
    VoxMenuItem("📖 OCR Entire PDF") {
        hideToolsDialog(showToolsDialog)
        scope.launch { ocrEntirePdf(context, pdfName, renderPageForExport, isBusy, busyText, totalPages, infoTitle, infoMessage, showInfoDialog) }
    }
}

@Composable fun LazyItemScope.searchOcrItem(
    showToolsDialog: MutableState<Boolean>, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>
) {
    VoxMenuItem("🔎 Search OCR Text") {
        hideToolsDialog(showToolsDialog)
        // The keyword is cleared before the dialog opens, so each search starts from an empty
        // field.
        searchKeyword.value = ""
        showSearchDialog.value = true
    }
}

@Composable fun closeToolsButton(showToolsDialog: MutableState<Boolean>) {
    // Confirm button of the tools dialog. It uses the Cyan colour defined above.
    TextButton({ hideToolsDialog(showToolsDialog) }) { Text("Close", color = Cyan, fontWeight = FontWeight.SemiBold) }
}

/**
 * Sets the OCR dialog flag to false, which removes that dialog on the next composition.
 */
fun hideOcrDialog(showOcrDialog: MutableState<Boolean>) { showOcrDialog.value = false }

/**
 * Note editor body. The field shows the pageNoteText value passed in and writes each edit into
 * pageNoteTextState. Those writes recompose the dialog, which then passes the new text back in.
 */
@Composable
fun PageNoteColumn(
    pdfFileName: String,
    pageNoteText: String,
    pageNoteTextState: MutableState<String>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = pdfFileName,
            style = MaterialTheme.typography.labelSmall,
            color = Color.Gray
        )

        Spacer(modifier = Modifier.height(10.dp))

        // The field is at least 140.dp tall and shows at most 8 lines at once.
        OutlinedTextField(
            value = pageNoteText,
            onValueChange = { newText ->
                pageNoteTextState.value = newText
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 140.dp),
            label = { Text("Page note") },
            maxLines = 8
        )
    }
}

/**
 * currentPage and pageNoteText are plain values captured at composition. They stay current because
 * the note dialog recomposes whenever the text state or page changes.
 */
@Composable
fun SaveNoteButton(
    context: Context,
    pdfFileName: String,
    currentPage: Int,
    pageNoteText: String,
    showPageNoteDialog: MutableState<Boolean>,
    showInfo: (String, String) -> Unit
) {
    TextButton(
        onClick = {
            // Notes are stored with 1-based page numbers
            savePageNote(
                context = context,
                pdfFileName = pdfFileName,
                pageNumber = currentPage + 1,
                note = pageNoteText
            )

            showPageNoteDialog.value = false

            showInfo(
                "Page Note Saved",
                "PDF:\n$pdfFileName\n\nPage:\n${currentPage + 1}\n\nNote saved successfully."
            )
        }
    ) {
        Text("Save")
    }
}

/**
 * Dismiss-side buttons of the note editor: Delete removes the stored note, and Back only closes
 * the dialog.
 */
@Composable
fun NoteActionsRow(
    context: Context,
    pdfFileName: String,
    currentPage: Int,
    pageNoteTextState: MutableState<String>,
    showPageNoteDialog: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        TextButton(
            onClick = {
                deletePageNote(
                    context = context,
                    pdfFileName = pdfFileName,
                    pageNumber = currentPage + 1
                )

                pageNoteTextState.value = ""
                showPageNoteDialog.value = false

                Toast.makeText(
                    context,
                    "Page note deleted",
                    Toast.LENGTH_SHORT
                ).show()
            }
        ) {
            Text("Delete")
        }

        // Closes without saving. Anything typed stays in the shared text state.
        TextButton(
            onClick = { showPageNoteDialog.value = false }
        ) {
            Text("Back")
        }
    }
}

/**
 * Sets the notes list dialog flag to false, closing that dialog on the next composition.
 */
fun dismissNotesListDialog(showNotesListDialog: MutableState<Boolean>) {
    showNotesListDialog.value = false
}
