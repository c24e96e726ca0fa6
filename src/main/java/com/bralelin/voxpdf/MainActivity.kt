/*
 * Opens one PDF at a time through the platform PdfRenderer and renders its pages as white-backed
 * bitmaps at three scales: screen, export and OCR, and thumbnail. The activity passes its open,
 * close and render methods to VoxPdfApp as function references. The composables and helpers below
 * change shared Compose state objects passed in by the caller, and show or hide the dialogs those
 * objects control. Page notes, bookmarks and recent files are each stored in their own
 * SharedPreferences file, keyed by a cleaned form of the PDF's display name. JPEG and text exports
 * go through MediaStore on Android Q and later, and straight into public storage folders on older
 * versions. OCR and keyword search use ML Kit text recognition.
 */
package com.bralelin.voxpdf

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * The start: holds the open PDF and hands VoxPdfApp the functions that open, close and render it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Kept open for as long as the renderer reads from it, and closed only after the renderer in
     * closePdf.
     */
    private var descriptor: ParcelFileDescriptor? = null
    /**
     * Null means no document is open, so pageCount gives 0 and render gives null.
     */
    private var renderer: PdfRenderer? = null
    /**
     * Set only after a renderer was created for it, so VoxPdfApp's `{ uri }` lambda sees null
     * whenever no file is open.
     */
    private var uri: Uri? = null
    /**
     * Empty whenever no document is open; openPdf and closePdf are the only places that change it.
     */
    private var name = ""

    /**
     * Builds no view state of its own; the whole screen is VoxPdfApp, driven by the method
     * references passed below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The references are positional, so their order must match VoxPdfApp's parameter list;
            // `{ uri }` reads the field on each call rather than copying its current value.
            VoxPdfApp(::openPdf, ::closePdf, ::renderPage, ::pageCount, ::pdfName, { uri }, ::renderPageForExport, ::renderThumbnail)
        }
    }

    override fun onDestroy() {
        // Releases the renderer and file descriptor before the activity goes away; this is
        // harmless if closePdf already ran, because the fields are null by then.
        closePdf()
        super.onDestroy()
    }

    /** Closes any previous document; a file that can't be opened leaves none open. */
    fun openPdf(uri: Uri) {
        // Runs first, so the previous renderer and descriptor are released even when the new file
        // then fails to open.
        closePdf()
        try {
            // Opened read-only; a null result makes the `!!` below throw, and the catch block
            // handles that like any other failure.
            descriptor = contentResolver.openFileDescriptor(uri, "r")
            // PdfRenderer throws for a file it cannot parse, which also sends control to the catch
            // block.
            renderer = PdfRenderer(descriptor!!)
            // The uri and name are assigned only after the renderer exists, so a failed open never
            // leaves them describing a file that isn't open.
            this.uri = uri
            name = displayName(uri)
        } catch (e: Exception) {
            // Also closes a descriptor that opened successfully before the renderer failed.
            closePdf()
        }
    }

    /**
     * The renderer is closed before the descriptor it reads from, and all four fields are reset,
     * so a repeated call does nothing.
     */
    fun closePdf() {
        renderer?.close()
        descriptor?.close()
        renderer = null
        descriptor = null
        uri = null
        name = ""
    }

    /**
     * 0 when nothing is open; callers use this as the page total.
     */
    fun pageCount(): Int = renderer?.pageCount ?: 0

    /** The open file's name, read once when it is opened. */
    fun pdfName(): String = name

    /** The Uri's display name, else its last path segment. */
    private fun displayName(uri: Uri): String {
        // The projection asks for only DISPLAY_NAME, so column 0 of the first row is that name; a
        // null cursor, an empty cursor or a thrown exception all produce null here.
        val queried = try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        // Falls back to the Uri's last path segment, and to an empty string when the Uri has none.
        return queried ?: uri.lastPathSegment.orEmpty()
    }

    /** A page for the screen; the page shown is recorded as its recent file's last page. */
    fun renderPage(index: Int): Bitmap? =
        render(index, 2f)?.also { saveRecentPdf(this, pdfName(), uri!!, index) }

    /** A larger page on white, for JPEG export and OCR. */
    fun renderPageForExport(index: Int): Bitmap? = render(index, 3f)

    /**
     * At 0.25 scale, a 612 × 792 point page becomes a 153 × 198 pixel bitmap.
     */
    fun renderThumbnail(index: Int): Bitmap? = render(index, 0.25f)

    /** Renders a zero-based page at scale times its size in points, on white; null when it can't. */
    private fun render(index: Int, scale: Float): Bitmap? {
        // No open renderer means nothing can be drawn.
        val pdf = renderer ?: return null
        // Indices outside 0 until pageCount return null before openPage, which would otherwise
        // throw for them.
        if (index !in 0 until pdf.pageCount) return null
        // Any exception while opening or drawing the page gives null instead of crashing the
        // caller.
        return try {
            // `use` closes the page afterwards; PdfRenderer allows only one page open at a time,
            // so every render must close the page it opened.
            pdf.openPage(index).use { page ->
                Bitmap.createBitmap((page.width * scale).toInt(), (page.height * scale).toInt(), Bitmap.Config.ARGB_8888).apply {
                    // A new ARGB bitmap is transparent, so it is filled with white first; areas of
                    // the page that have no background then show as white on screen, in JPEG files
                    // and for OCR.
                    eraseColor(android.graphics.Color.WHITE)
                    // Draws the page stretched to the whole bitmap; at scale 2, a 612 × 792 point
                    // page gives 1224 × 1584 pixels.
                    page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        } catch (e: Exception) {
            // A failed page render gives null, which callers treat as a missing page.
            null
        }
    }
}

// Entries of the lazy tools menu; each one closes the menu before running its action.
@Composable
fun LazyItemScope.shareItem(
    context: Context,
    pdfUri: () -> Uri?,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>
) {
    // Closes the tools menu before sharing; sharePdf shows a toast itself when pdfUri() returns
    // null.
    VoxMenuItem("📤 Share PDF") {
        showToolsDialog.value = false
        sharePdf(context, pdfUri(), pdfName())
    }
}

@Composable
fun LazyItemScope.jumpItem(
    showToolsDialog: MutableState<Boolean>,
    currentPage: MutableIntState,
    jumpPageText: MutableState<String>,
    showJumpDialog: MutableState<Boolean>
) {
    VoxMenuItem("📑 Jump To Page") {
        showToolsDialog.value = false
        // Pre-fills the field with the one-based current page; a zero-based index of 4 shows as
        // "5".
        jumpPageText.value = (currentPage.intValue + 1).toString()
        showJumpDialog.value = true
    }
}

@Composable
fun LazyItemScope.thumbnailItem(
    scope: CoroutineScope,
    renderThumbnail: (Int) -> Bitmap?,
    showToolsDialog: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    busyText: MutableState<String>,
    totalPages: MutableIntState,
    thumbnails: MutableState<List<Pair<Int, Bitmap>>>,
    showThumbnailDialog: MutableState<Boolean>
) {
    VoxMenuItem("🖼 Thumbnail Navigator") {
        showToolsDialog.value = false

        // Launched on the caller's scope, so thumbnail rendering does not run inside the click
        // handler; the busy flags, page total and result list are passed along to be updated.
        scope.launch { prepareThumbnails(renderThumbnail, isBusy, busyText, totalPages, thumbnails, showThumbnailDialog) }
    }
}

@Composable
fun LazyItemScope.bookmarkItem(
    context: Context,
    pdfName: () -> String,
    currentPage: MutableIntState,
    showToolsDialog: MutableState<Boolean>,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    VoxMenuItem("⭐ Bookmark This Page") {
        // Bookmarks are stored one-based, so the zero-based currentPage gets 1 added, both here
        // and in the confirmation message below.
        saveBookmark(
            context = context,
            pdfFileName = pdfName(),
            pageNumber = currentPage.intValue + 1
        )

        showToolsDialog.value = false

        // Shows a confirmation through the shared info-dialog state rather than a toast.
        showInfo(
            infoTitleDelegate = infoTitle,
            infoMessageDelegate = infoMessage,
            showInfoDialogDelegate = showInfoDialog,
            title = "Bookmark Saved",
            message = "PDF:\n${pdfName()}\n\nPage:\n${currentPage.intValue + 1}"
        )
    }
}

@Composable
fun LazyItemScope.viewBookmarksItem(
    context: Context,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>,
    bookmarkPages: MutableState<List<Int>>,
    showBookmarksDialog: MutableState<Boolean>
) {
    VoxMenuItem("📚 View Bookmarks") {
        showToolsDialog.value = false

        // Reloaded from preferences each time the dialog opens, so it matches what was saved since
        // the last time.
        bookmarkPages.value = loadBookmarks(context, pdfName())

        showBookmarksDialog.value = true
    }
}

@Composable
fun LazyItemScope.noteItem(
    context: Context,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>,
    currentPage: MutableIntState,
    pageNoteText: MutableState<String>,
    showNoteDialog: MutableState<Boolean>
) {
    VoxMenuItem("📝 Note This Page") {
        showToolsDialog.value = false

        // Loads the existing note for the one-based page, or an empty string when there is none,
        // so the editor starts blank for new notes.
        pageNoteText.value = loadPageNote(context, pdfName(), currentPage.intValue + 1)

        showNoteDialog.value = true
    }
}

@Composable
fun LazyItemScope.notesListItem(
    context: Context,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>,
    notesList: MutableState<List<PageNote>>,
    showNotesListDialog: MutableState<Boolean>
) {
    VoxMenuItem("📋 Page Notes") {
        showToolsDialog.value = false

        // Read fresh from preferences; already sorted by page and without blank notes.
        notesList.value = loadAllPageNotes(context, pdfName())

        showNotesListDialog.value = true
    }
}

@Composable
fun OcrTextPanel(ocrText: MutableState<String>) {
    // Limited to 420dp high and scrolls vertically, so long OCR output doesn't push the dialog
    // buttons off screen.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(ocrText.value)
    }
}

@Composable
fun CopyOcrButton(context: Context, ocrText: MutableState<String>) {
    TextButton({
        // Copies the current text as shown, including any placeholder or error text that is in
        // ocrText.
        copyTextToClipboard(context, ocrText.value)
        Toast.makeText(context, "OCR text copied", Toast.LENGTH_SHORT).show()
    }) { Text("Copy") }
}

@Composable
fun ActionRow(
    scope: CoroutineScope,
    context: Context,
    pdfName: () -> String,
    ocrText: MutableState<String>,
    currentPage: MutableIntState,
    showOcrDialog: MutableState<Boolean>,
    infoTitle: MutableState<String>,
    infoMsg: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    // Run OCR, Share, Save and Close act on the same ocrText state that the dialog shows.
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton({
            scope.launch {
                // OCR runs only when ocrText is blank; text already there, such as an earlier
                // result, is shown again instead of rescanning. currentPage is passed zero-based.
                if (ocrText.value.isBlank()) ocrText.value = runOcrForCurrentPageValue(context, pdfName(), currentPage.intValue)
                // Set inside the coroutine, so the dialog opens only after OCR has finished.
                showOcrDialog.value = true
            }
        }) { Text("Run OCR") }

        TextButton({ shareText(context, ocrText.value) }) { Text("Share") }
        // Saving is launched in the caller's scope, and the dialog and info state objects are
        // handed on.
        TextButton({ scope.launch { saveOcrText(context, pdfName, ocrText, currentPage, showOcrDialog, infoTitle, infoMsg, showInfoDialog) } }) { Text("Save") }
        TextButton({ showOcrDialog.value = false }) { Text("Close") }
    }
}

@Composable
fun NoteTitle(currentPage: MutableIntState) {
    // Shown one-based; a currentPage index of 0 reads "Note for Page 1".
    Text("Note for Page ${currentPage.intValue + 1}")
}

/**
 * Setting the flag to false is all it takes to hide the dialog; the note text itself stays in the
 * caller's state.
 */
private fun hideNoteDialog(showNoteDialog: MutableState<Boolean>) {
    showNoteDialog.value = false
}

// Composable content of the notes and bookmarks dialogs and their list items and buttons.
@Composable
fun NotesListDialogContent(
    totalPages: MutableIntState,
    renderPage: (Int) -> Unit,
    notesList: MutableState<List<PageNote>>,
    showNotesListDialog: MutableState<Boolean>,
    context: Context,
    currentPage: MutableIntState,
    currentBitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>
) {
    // An empty list shows a message instead of an empty LazyColumn.
    if (notesList.value.isEmpty()) {
        Text("No notes for this PDF yet.")
    } else {
        // Limited to 460dp so the dialog buttons stay visible with many notes.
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

@Composable
private fun NotesListItem(
    note: PageNote,
    showNotesListDialog: MutableState<Boolean>,
    renderPage: (Int) -> Unit,
    context: Context,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    currentBitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>
) {
    // The tap is handed to noteClick along with the page, bitmap, OCR, zoom and dialog state
    // objects.
    TextButton(
        onClick = { noteClick(note, renderPage, context, totalPages, currentPage, currentBitmap, ocrText, zoom, offset, showNotesListDialog) }
    ) { NoteLabel(note) }
}

@Composable
fun NotesListDismissButton(
    showNotesListDialog: MutableState<Boolean>
) {
    // White text, unlike the default-coloured Close buttons elsewhere.
    TextButton(onClick = { showNotesListDialog.value = false }) {
        Text(text = "Close", color = Color.White)
    }
}

/**
 * Buttons to export every page note to a Documents/VoxPDF file, or to delete them all.
 */
@Composable
fun NotesListActionRow(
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
        // The export is a suspend function that switches to the IO dispatcher, so it is launched
        // in a coroutine; the dialog is closed first, and the result is then shown in the info
        // dialog.
        TextButton(onClick = {
            scope.launch {
                showNotesListDialog.value = false
                val saveResult = exportAllPageNotes(context, pdfName())
                infoTitle.value = saveResult.title
                infoMessage.value = saveResult.message
                showInfoDialog.value = true
            }
        }) { Text("Copy All Page Notes To File") }
        // Runs on the main thread without a coroutine: the preference removal is applied
        // asynchronously, and the list state is emptied at once so the screen doesn't wait for the
        // write.
        TextButton(onClick = {
            clearAllPageNotes(context, pdfName())
            notesList.value = emptyList()
            showNotesListDialog.value = false
            Toast.makeText(context, "All page notes cleared", Toast.LENGTH_SHORT).show()
        }) { Text("Clear All Page Notes") }
    }
}

@Composable
fun BookmarksDialogContent(
    renderPage: (Int) -> Unit,
    context: Context,
    pdfName: () -> String,
    bookmarkPages: MutableState<List<Int>>,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    currentBitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showBookmarksDialog: MutableState<Boolean>
) {
    // An empty list shows a message instead of an empty LazyColumn.
    if (bookmarkPages.value.isEmpty()) {
        Text("No bookmarks for this PDF yet.")
    } else {
        // Limited to 420dp high, so a long bookmark list scrolls inside the dialog.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(bookmarkPages.value) { pageNumber ->
                BookmarkListItem(
                    pageNumber = pageNumber,
                    renderPage = renderPage,
                    context = context,
                    pdfName = pdfName,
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

@Composable
private fun BookmarkListItem(
    pageNumber: Int,
    renderPage: (Int) -> Unit,
    context: Context,
    pdfName: () -> String,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    currentBitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showBookmarksDialog: MutableState<Boolean>
) {
    // The dialog is closed first, whatever follows; with no pages, nothing else happens.
    TextButton(onClick = {
        showBookmarksDialog.value = false
        if (totalPages.intValue > 0) {
            // Same clamping as for notes, which also keeps coerceIn from throwing when there are
            // no pages. The bookmark is one-based; the page index is zero-based.
            val targetPage = pageNumber.coerceIn(1, totalPages.intValue) - 1
            // Only render when the target page is not already shown
            if (currentPage.intValue == targetPage && currentBitmap.value != null) {
                // The note is looked up by the one-based bookmark number, which matches how note
                // keys are stored, and its text is put into ocrText.
                val existingPageNote = loadPageNote(context, pdfName(), pageNumber)
                ocrText.value = existingPageNote.takeIf { it.isNotBlank() }
                    ?: "No OCR text found for this page."
            } else {
                // For example, bookmark 12 in a 10-page document is clamped to 10 and renders
                // index 9.
                renderPage(targetPage)
            }
            // Zoom and pan are reset in both branches, so the jumped-to page is shown whole.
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
    // Only hides the dialog; the loaded bookmark list stays in state.
    TextButton(onClick = { showBookmarksDialog.value = false }) {
        Text(text = "Close", color = Color.White)
    }
}

@Composable
fun BookmarksCloseButton(showBookmarksDialog: MutableState<Boolean>) {
    // Goes through writeShowBookmarksDialog instead of setting the flag directly.
    TextButton(onClick = { writeShowBookmarksDialog(showBookmarksDialog, false) }) { Text("Close") }
}

@Composable
fun ClearBookmarksButton(
    context: Context,
    pdfName: () -> String,
    bookmarkPages: MutableState<List<Int>>,
    showBookmarksDialog: MutableState<Boolean>
) {
    // Removes the stored list, empties the shown list and closes the dialog, in that order, then
    // confirms with a toast.
    TextButton(
        onClick = {
            clearBookmarks(context, pdfName())
            writeBookmarkPages(bookmarkPages, emptyList())
            writeShowBookmarksDialog(showBookmarksDialog, false)
            Toast.makeText(context, "Bookmarks cleared", Toast.LENGTH_SHORT).show()
        }
    ) { Text("Clear") }
}

/**
 * Same effect as DismissThumbnailButton, for callers outside composition.
 */
fun closeThumbnailDialog(showThumbnailDialog: MutableState<Boolean>) {
    writeShowThumbnailDialog(showThumbnailDialog, false)
}

@Composable
fun ThumbnailGrid(
    renderPage: (Int) -> Unit,
    thumbnails: MutableState<List<Pair<Int, Bitmap>>>,
    currentPage: MutableIntState,
    bitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showThumbnailDialog: MutableState<Boolean>
) {
    // An empty list means buildThumbnails got no bitmap, or the document has no pages.
    if (thumbnails.value.isEmpty()) {
        Text("No thumbnails available.")
    } else {
        // Three fixed columns with 8dp gaps, limited to 460dp high so the grid scrolls inside the
        // dialog.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The Pair holds the zero-based page index, which can differ from the item's position
            // in the list when pages failed to render and were skipped.
            items(thumbnails.value) { (index, thumbnail) ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The page is rendered before the dialog is closed, so the tap's page
                            // becomes the current one.
                            renderPage(index)
                            writeShowThumbnailDialog(showThumbnailDialog, false)
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The current page's thumbnail gets a black border and the others light gray;
                    // the 80 × 112dp box is filled with Fit, so the page's aspect ratio is kept.
                    Image(
                        bitmap = thumbnail.asImageBitmap(),
                        contentDescription = "Page ${index + 1} thumbnail",
                        modifier = Modifier
                            .size(width = 80.dp, height = 112.dp)
                            .border(1.dp, if (currentPage.intValue == index) Color.Black else Color.LightGray),
                        contentScale = ContentScale.Fit
                    )
                    // One-based label, bold for the current page, limited to one line.
                    Text(
                        text = "Page ${index + 1}",
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (currentPage.intValue == index) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

@Composable
fun DismissThumbnailButton(showThumbnailDialog: MutableState<Boolean>) {
    // Only hides the grid; the built thumbnails stay in state.
    TextButton(onClick = { writeShowThumbnailDialog(showThumbnailDialog, false) }) { Text("Close") }
}

@Composable
fun CloseRecentButton(showRecentDialog: MutableState<Boolean>) {
    // Delegates to closeRecentDialog so that every close path sets the same flag.
    TextButton(onClick = { closeRecentDialog(showRecentDialog) }) { Text("Close") }
}

/**
 * A plain function so that action lambdas outside composition can close the dialog.
 */
fun closeRecentDialog(showRecentDialog: MutableState<Boolean>) {
    writeShowRecentDialog(showRecentDialog, false)
}

@Composable
fun RecentFilesList(
    openPdf: (String) -> Unit,
    context: Context,
    pageCount: () -> Int?,
    renderPage: (Int) -> Unit,
    recentFiles: MutableState<List<RecentPdf>>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    bitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showRecentDialog: MutableState<Boolean>
) {
    // With no saved entries, a message is shown instead of the list.
    if (recentFiles.value.isEmpty()) {
        Text("No recent PDF yet.")
    } else {
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            // Each entry's actions are remembered with the entry's uri string as key, so they are
            // built again when that key changes rather than on every recomposition.
            items(recentFiles.value) { item ->
                val actions = remember(item.uri) {
                    // A plain open starts the file at its start and closes the dialog;
                    // reopenLastPage below tries to return to the saved page.
                    RecentPdfItemActions(
                        openPdf = { openPdf(item.uri); closeRecentDialog(showRecentDialog) },
                        reopenLastPage = {
                            val uri = item.uri.toUri()
                            // The entry's own file is opened first, so the count and the page
                            // below are that file's, not those of whichever PDF was open.
                            openPdf(item.uri)
                            val count = pageCount()
                            val pageIndex = item.lastPage.coerceAtLeast(0)
                            // Jump straight to the saved page when it is still valid, otherwise open from the start
                            if (item.lastPage >= 0 && count != null && pageIndex < count) {
                                // The page total is taken from the newly opened file before its
                                // saved page is rendered.
                                totalPages.intValue = count
                                // Clears the previous file's page and OCR text, so neither is
                                // shown for the new document while it renders.
                                bitmap.value = null
                                ocrText.value = ""
                                // Resets zoom and pan so the restored page is shown unscaled and
                                // centred.
                                zoom.floatValue = 1f
                                offset.value = Offset.Zero
                                // pageIndex equals lastPage here, because the check above rules
                                // out a negative saved page.
                                renderPage(pageIndex)
                                // Saves the entry again, which moves it to the front of the recent
                                // list with the same last page and a new time.
                                saveRecentPdf(context, item.name, uri, item.lastPage)
                                // Reloads the list so the state holds the reordered, newly saved
                                // entries.
                                recentFiles.value = loadRecentPdfs(context)
                                writeShowRecentDialog(showRecentDialog, false)
                                Toast.makeText(context, "Reopened last page", Toast.LENGTH_SHORT).show()
                            } else {
                                // A negative saved page, an unknown page count, or a page past the
                                // end falls back to a normal open. For example, a lastPage of 5
                                // with a count of 4 ends up here, on the first page opened above.
                                closeRecentDialog(showRecentDialog)
                            }
                        }
                    )
                }
                // Each row gets its remembered actions rather than new lambdas on each
                // recomposition.
                RecentPdfItem(
                    item = item,
                    actions = actions
                )
            }
        }
    }
}

@Composable
fun ClearRecentFilesButton(
    context: Context,
    recentFiles: MutableState<List<RecentPdf>>,
    showRecentDialog: MutableState<Boolean>
) {
    // All clearing work is done in clearRecentFiles, so the button holds no logic of its own.
    TextButton(
        onClick = { clearRecentFiles(context, recentFiles, showRecentDialog) }
    ) { Text("Clear") }
}

fun clearRecentFiles(
    context: Context,
    recentFiles: MutableState<List<RecentPdf>>,
    showRecentDialog: MutableState<Boolean>
) {
    // Clears the preference file first, then the shown list, then closes the dialog and confirms
    // with a toast.
    clearRecentPdfs(context)
    recentFiles.value = emptyList()
    writeShowRecentDialog(showRecentDialog, false)
    Toast.makeText(context, "Recent PDFs cleared", Toast.LENGTH_SHORT).show()
}

/**
 * Closes the Jump to Page dialog.
 */
private fun dismissJumpDialog(showJumpDialog: MutableState<Boolean>) {
    // The typed page text stays in state; jumpItem overwrites it the next time the dialog opens.
    showJumpDialog.value = false
}

/**
 * Body of the Jump to Page dialog.
 */
@Composable
fun JumpPageDialogText(
    totalPages: MutableIntState,
    jumpPageText: MutableState<String>
) {
    // The hint text shows the one-based range; with 0 pages it reads "1 to 0".
    Column {
        Text(
            text = "Enter page number from 1 to ${totalPages.intValue}.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        // Every edit is passed through the digit filter below before it reaches state.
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
    // Non-digit characters are dropped, so "12a" becomes "12" and "-3" becomes "3"; an empty
    // result stays empty and is rejected later.
    jumpPageText.value = text.filter { it.isDigit() }
}

@Composable
fun JumpPageConfirmButton(
    context: Context,
    renderPage: (Int) -> Bitmap?,
    jumpPageText: MutableState<String>,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    bitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showJumpDialog: MutableState<Boolean>
) {
    // All checking and navigation happens in jumpToPage.
    TextButton(
        onClick = { jumpToPage(context, renderPage, jumpPageText, totalPages, currentPage, bitmap, ocrText, zoom, offset, showJumpDialog) }
    ) { Text("Go") }
}

/**
 * Renders the entered page if it is in range, otherwise tells the user the valid range.
 */
private fun jumpToPage(
    context: Context,
    renderPage: (Int) -> Bitmap?,
    jumpPageText: MutableState<String>,
    totalPages: MutableIntState,
    currentPage: MutableIntState,
    bitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    showJumpDialog: MutableState<Boolean>
) {
    // Null for an empty field or for a number too large for Int, such as "99999999999".
    val target = jumpPageText.value.toIntOrNull()

    // The field is one-based; with 10 pages, "0" and "11" both get the toast. With 0 pages the
    // range is empty, so every input is rejected.
    if (target == null || target !in 1..totalPages.intValue) {
        Toast.makeText(context, "Enter page 1 to ${totalPages.intValue}", Toast.LENGTH_SHORT).show()
        return
    }

    // Stored zero-based, so a typed "5" becomes index 4.
    currentPage.intValue = target - 1
    // The returned bitmap becomes the shown page; null clears it.
    bitmap.value = renderPage(currentPage.intValue)
    // Clears OCR text so that ActionRow's blank check runs OCR again for the new page.
    ocrText.value = ""
    resetZoom(zoom, offset)
    // The dialog is closed only after a valid jump; an invalid entry keeps it open for correction.
    showJumpDialog.value = false
}

@Composable
fun JumpPageDismissButton(showJumpDialog: MutableState<Boolean>) {
    // Hides the dialog without reading or clearing the typed text.
    TextButton(onClick = { dismissJumpDialog(showJumpDialog) }) { Text("Cancel") }
}

/**
 * Closes the Search OCR dialog.
 */
private fun dismissSearchDialog(showSearchDialog: MutableState<Boolean>) {
    // The keyword stays in state, so reopening the dialog shows the last search.
    showSearchDialog.value = false
}

/**
 * Body of the Search OCR dialog.
 */
@Composable
fun SearchDialogText(
    searchKeyword: MutableState<String>
) {
    // A hint above a single-line field that holds the keyword exactly as typed; trimming happens
    // only when searching.
    Column {
        Text(
            text = "Enter keyword to search inside every PDF page using OCR.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        // The raw text is stored unfiltered, unlike the page-number field.
        OutlinedTextField(
            value = searchKeyword.value,
            onValueChange = { searchKeyword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Keyword") },
            singleLine = true
        )
    }
}

// Search and info dialog content of the main screen, plus the footer,
// section heading and divider composables.
@Composable

fun searchButton(context: Context, scope: CoroutineScope, renderPageForExport: (Int) -> Bitmap?, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>, isBusy: MutableState<Boolean>, totalPages: MutableIntState, busyText: MutableState<String>, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>) { TextButton(onClick = { searchClick(context, scope, searchKeyword, showSearchDialog, renderPageForExport, isBusy, totalPages, busyText, infoTitle, infoMessage, showInfoDialog) }) { Text("Search") }
}

private fun searchClick(context: Context, scope: CoroutineScope, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>, renderPageForExport: (Int) -> Bitmap?, isBusy: MutableState<Boolean>, totalPages: MutableIntState, busyText: MutableState<String>, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>) {
    // Surrounding spaces are removed, so "  cat " searches for "cat".
    val keyword = searchKeyword.value.trim()
    // An empty or all-space keyword keeps the dialog open and shows a toast instead of starting a
    // scan.
    if (keyword.isBlank()) { Toast.makeText(context, "Please enter a keyword", Toast.LENGTH_SHORT).show(); return }
    // The dialog is closed before the long-running search is launched, so progress can be shown
    // instead.
    showSearchDialog.value = false
    scope.launch { searchOcrPdfTask(keyword, renderPageForExport, isBusy, totalPages, busyText, infoTitle, infoMessage, showInfoDialog) }
}

@Composable
fun closeSearchButton(showSearchDialog: MutableState<Boolean>) {
    // Delegates to closeSearchDialog; the keyword stays in state.
    TextButton(onClick = { closeSearchDialog(showSearchDialog) }) { Text("Cancel") }
}

/**
 * Plain helpers that set single state values, for callers outside composition.
 */
private fun closeSearchDialog(showSearchDialog: MutableState<Boolean>) { showSearchDialog.value = false }
private fun onSearchKeywordChange(searchKeyword: MutableState<String>, it: String) { searchKeyword.value = it }
private fun closeInfoDialog(showInfoDialog: MutableState<Boolean>) { showInfoDialog.value = false }

@Composable
fun infoTitleText(infoTitle: MutableState<String>) {
    Text(infoTitle.value)
}

@Composable
fun infoMessageText(infoMessage: MutableState<String>) {
    // Shows the shared info message, which often has several lines separated by "\n".
    Text(infoMessage.value)
}

@Composable
fun infoOkButton(showInfoDialog: MutableState<Boolean>) {
    // Only hides the dialog; the title and message stay until the next info is written.
    TextButton(onClick = { dismissInfoDialog(showInfoDialog) }) { Text("OK") }
}

private fun dismissInfoDialog(showInfoDialog: MutableState<Boolean>) { showInfoDialog.value = false }

@Composable
fun FooterBralelin() {
    // Three small centred lines of credit text under the content; the last one is darker gray than
    // the first two.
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
    // A small dark-gray heading that spans the menu's width, used to group the menu entries below
    // it.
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
    // A thin 0.5dp rule with 3dp above and below, placed between groups of menu entries.
    HorizontalDivider(
        modifier = Modifier.padding(top = 3.dp, bottom = 3.dp),
        thickness = 0.5.dp,
        color = Color.DarkGray
    )
}

/**
 * Notes have their own preferences file, apart from bookmarks and recent files, so clearing one
 * kind doesn't touch the others.
 */
fun notesPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences("voxpdf_page_notes", Context.MODE_PRIVATE)
}

/**
 * For "My Book.pdf", cleanBaseName gives "My_Book", so the prefix is "note_My_Book_page_".
 */
fun notesPrefix(pdfFileName: String): String {
    return "note_${cleanBaseName(pdfFileName)}_page_"
}

/**
 * The page number is one-based and appended as is, for example "note_My_Book_page_3".
 */
fun noteKey(pdfFileName: String, pageNumber: Int): String {
    return "${notesPrefix(pdfFileName)}$pageNumber"
}

fun savePageNote(
    context: Context,
    pdfFileName: String,
    pageNumber: Int,
    note: String
) {

    // Each page's note is a separate key, so saving one page never rewrites another page's note.
    val prefs = notesPrefs(context)

    val key = noteKey(pdfFileName, pageNumber)

    // Surrounding whitespace is trimmed before saving and before the blank check.
    val cleanNote = note.trim()

    // A blank note removes the key instead of storing an empty string, so cleared notes don't
    // appear in the notes list.
    if (cleanNote.isBlank()) {

        prefs.edit()
            .remove(key)
            .apply()

    } else {

        // apply() writes asynchronously; the in-memory preferences already hold the new value, so
        // an immediate load sees it.
        prefs.edit()
            .putString(key, cleanNote)
            .apply()
    }
}

fun loadPageNote(
    context: Context,
    pdfFileName: String,
    pageNumber: Int
): String {

    // A missing key returns the default of "", so callers always get a string and never null.
    return notesPrefs(context)
        .getString(
            noteKey(pdfFileName, pageNumber),
            ""
        )
        .orEmpty()
}

fun deletePageNote(
    context: Context,
    pdfFileName: String,
    pageNumber: Int
) {

    // Removes only this page's key; the other pages' notes stay.
    notesPrefs(context)
        .edit()
        .remove(noteKey(pdfFileName, pageNumber))
        .apply()
}

fun loadAllPageNotes(
    context: Context,
    pdfFileName: String
): List<PageNote> {

    // Notes for all PDFs are in one file, so this PDF's notes are picked out by key prefix.
    val prefs = notesPrefs(context)
    val prefix = notesPrefix(pdfFileName)

    return prefs.all
        .mapNotNull { entry ->

            val key = entry.key
            // Values that are not strings are skipped.
            val value = entry.value as? String ?: return@mapNotNull null

            // Keys of other PDFs are skipped.
            if (!key.startsWith(prefix)) {
                return@mapNotNull null
            }

            // Whatever follows the prefix must parse as an integer; any other key is dropped
            // rather than failing the load.
            val page = key
                .removePrefix(prefix)
                .toIntOrNull()
                ?: return@mapNotNull null

            // Blank values are hidden here too, as a second guard alongside savePageNote's
            // removal.
            if (value.isBlank()) {
                return@mapNotNull null
            }

            // Rebuilt from the key's page number and the stored text.
            PageNote(
                pageNumber = page,
                noteText = value
            )
        }
        .sortedBy { it.pageNumber }
}

fun clearAllPageNotes(
    context: Context,
    pdfFileName: String
) {

    // Collects every key with this PDF's prefix and removes them through one editor, so a single
    // apply() commits them all.
    val prefs = notesPrefs(context)
    val prefix = notesPrefix(pdfFileName)

    val editor = prefs.edit()

    prefs.all.keys
        .filter { it.startsWith(prefix) }
        .forEach { editor.remove(it) }

    editor.apply()
}

suspend fun exportAllPageNotes(
    context: Context,
    pdfFileName: String
): SaveResult = withContext(Dispatchers.IO) {

    // Reads the notes with the same filter and sort as the notes dialog, on the IO dispatcher.
    val notes = loadAllPageNotes(
        context = context,
        pdfFileName = pdfFileName
    )

    // With no notes, no file is created and a message result is returned instead.
    if (notes.isEmpty()) {

        return@withContext SaveResult(
            "Export Notes",
            "No notes available for this PDF."
        )
    }

    // For "My Book.pdf" this is "My_Book_Notes_" followed by a yyyyMMdd_HHmmss stamp and ".txt".
    val fileName =
        "${cleanBaseName(pdfFileName)}_Notes_${timeStamp()}.txt"

    val subFolder = "VoxPDF"

    // RELATIVE_PATH for the MediaStore branch; below Q the same folder is built as a File.
    val relativePath =
        "${Environment.DIRECTORY_DOCUMENTS}/$subFolder"

    // A readable creation time for the file header, separate from the compact stamp in the file
    // name.
    val createdAt = SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss",
        Locale.getDefault()
    ).format(Date())

    // A header with the PDF name and time, then each page's note under a banner, in ascending page
    // order.
    val output = buildString {

        appendLine("================================")
        appendLine("VOXPDF NOTES EXPORT")
        appendLine("================================")
        appendLine()

        appendLine("PDF:")
        appendLine(pdfFileName)
        appendLine()

        appendLine("Created:")
        appendLine(createdAt)
        appendLine()

        notes.forEach { item ->

            appendLine("================================")
            appendLine("PAGE ${item.pageNumber}")
            appendLine("================================")
            appendLine()

            appendLine(item.noteText)
            appendLine()
        }

        appendLine("================================")
        appendLine("Created by Alex Sample and Jordan Doe")
        appendLine("Ownership Claimed: Sample Works Studio")
        appendLine("visit vendor.example")
        appendLine("================================")
    }

    try {

        // Android Q and later use MediaStore; older versions write straight into the public
        // Documents directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            val baseDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS
            )

            val targetDir = File(
                baseDir,
                subFolder
            )

            // The VoxPDF folder is created when it doesn't exist yet.
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            val file = File(
                targetDir,
                fileName
            )

            // Written as UTF-8, the same encoding as the MediaStore branch.
            file.writeText(
                text = output,
                charset = Charsets.UTF_8
            )

        } else {

            val resolver = context.contentResolver

            // Name, MIME type and relative folder tell MediaStore where to create the file and
            // what type it is.
            val values = ContentValues().apply {

                put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    fileName
                )

                put(
                    MediaStore.MediaColumns.MIME_TYPE,
                    "text/plain"
                )

                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    relativePath
                )
            }

            // A null insert is turned into an exception, so the catch below reports it as a
            // failure result.
            val uri = resolver.insert(
                MediaStore.Files.getContentUri("external"),
                values
            ) ?: throw Exception("Unable to create notes file.")

            // A null stream is also turned into an exception; `use` closes the stream after the
            // write.
            resolver.openOutputStream(uri)?.use { stream ->

                stream.write(
                    output.toByteArray(Charsets.UTF_8)
                )

            } ?: throw Exception("Unable to open output stream.")
        }

        // The location in the message is the same on both branches.
        SaveResult(
            title = "Notes Export Complete",
            message =
                "File:\n$fileName\n\n" +
                        "Location:\nDocuments/VoxPDF/"
        )

    } catch (e: Exception) {

        // Any failure comes back as a result for the info dialog instead of being thrown to the
        // caller.
        SaveResult(
            title = "Notes Export Failed",
            message = e.message ?: "Unknown error."
        )
    }
}
/**
 * Bookmarks have their own preferences file.
 */
fun bookmarkPrefs(
    context: Context
) = context.getSharedPreferences(
    "voxpdf_bookmarks",
    Context.MODE_PRIVATE
)

/**
 * One key per cleaned file name, for example "bookmark_My_Book"; files whose names clean to the
 * same base share one list.
 */
fun bookmarkKey(
    pdfFileName: String
) = "bookmark_${cleanBaseName(pdfFileName)}"

fun saveBookmark(
    context: Context,
    pdfFileName: String,
    pageNumber: Int
) {

    // The whole list for a PDF is stored as a single comma-separated string and rewritten on each
    // save.
    val prefs = bookmarkPrefs(context)

    val key = bookmarkKey(pdfFileName)

    // Loaded into a set, so bookmarking a page that is already saved leaves the list unchanged.
    val current = loadBookmarks(
        context,
        pdfFileName
    ).toMutableSet()

    current.add(pageNumber)

    // Sorted ascending and cut to 100, so the 100 lowest pages are kept: with pages 1 to 100
    // saved, adding page 150 leaves the list as it was.
    val value = current
        .sorted()
        .take(100)
        .joinToString(",")

    // Written asynchronously with apply().
    prefs.edit()
        .putString(key, value)
        .apply()
}

fun loadBookmarks(
    context: Context,
    pdfFileName: String
): List<Int> {

    val prefs = bookmarkPrefs(context)

    // A missing key reads as an empty string.
    val raw = prefs.getString(
        bookmarkKey(pdfFileName),
        ""
    ).orEmpty()

    // Checked explicitly because splitting an empty string gives one empty piece.
    if (raw.isBlank()) {

        return emptyList()
    }

    // Non-numeric pieces are dropped, then duplicates removed and sorted, so "3,1,x,3" loads as
    // [1, 3].
    return raw
        .split(",")
        .mapNotNull {

            it.toIntOrNull()
        }
        .distinct()
        .sorted()
}

/**
 * Removes the single key holding the whole list for this PDF.
 */
fun clearBookmarks(
    context: Context,
    pdfFileName: String
) {

    bookmarkPrefs(context)
        .edit()
        .remove(bookmarkKey(pdfFileName))
        .apply()
}

/**
 * Recent files are held in one "items" string in their own preferences file.
 */
fun recentPrefs(
    context: Context
) = context.getSharedPreferences(
    "voxpdf_recent_files",
    Context.MODE_PRIVATE
)

/**
 * lastPage is the zero-based page index; the default 0 means the first page.
 */
fun saveRecentPdf(
    context: Context,
    name: String,
    uri: Uri,
    lastPage: Int = 0
) {

    val prefs = recentPrefs(context)

    // The time is recorded to the minute for display in the list.
    val date = SimpleDateFormat(
        "yyyy-MM-dd HH:mm",
        Locale.getDefault()
    ).format(Date())

    // Loaded, changed and written back whole, so each call rewrites every entry.
    val current =
        loadRecentPdfs(context).toMutableList()

    // Entries are matched by uri string, so reopening a file moves its entry instead of adding a
    // duplicate.
    current.removeAll {
        it.uri == uri.toString()
    }

    // The newest entry goes first.
    current.add(
        0,
        RecentPdf(
            name = name,
            uri = uri.toString(),
            date = date,
            lastPage = lastPage
        )
    )

    // Only the ten most recent entries are kept.
    val final = current.take(10)

    // Entries are joined with "|||" and fields with ";;", so "|" inside values is replaced.
    val stored = final.joinToString("|||") { item ->

        item.name.replace("|", "_") +
                ";;" +
                item.uri.replace("|", "_") +
                ";;" +
                item.date.replace("|", "_") +
                ";;" +
                item.lastPage
    }

    // Replaces the previous list in a single write.
    prefs.edit()
        .putString("items", stored)
        .apply()
}

/**
 * A compact full-width menu row used by every tools menu entry.
 */
@Composable
fun VoxMenuItem(
    title: String,
    onClick: () -> Unit
) {

    // Fixed at 36dp high with almost no padding, so many entries fit in the menu.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp),
        contentPadding = PaddingValues(
            horizontal = 4.dp,
            vertical = 0.dp
        )
    ) {

        // Left-aligned dark-blue text filling the button's width.
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF1E3A8A),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Reads the string written by saveRecentPdf.
 */
fun loadRecentPdfs(context: Context): List<RecentPdf> {
    val raw = recentPrefs(context).getString("items", "") ?: ""
    // A missing or blank value means no recent files.
    if (raw.isBlank()) return emptyList()

    // Entries are separated by "|||", fields within an entry by ";;".
    return raw.split("|||").mapNotNull { item ->
        val parts = item.split(";;")
        // Entries with fewer than three fields are dropped; the fourth is the last page shown,
        // 0 when missing, and any further fields are ignored.
        if (parts.size < 3) null else RecentPdf(parts[0], parts[1], parts[2], parts.getOrNull(3)?.toIntOrNull() ?: 0)
    }
}

/**
 * clear() empties the whole recent-files preferences file, which holds only the "items" key.
 */
fun clearRecentPdfs(context: Context) {
    recentPrefs(context).edit().clear().apply()
}

/**
 * Drops the last extension, changes every character other than ASCII letters, digits, "_", space
 * and "-" to "_", then changes spaces to "_". "Report v2.final.pdf" becomes "Report_v2_final";
 * ".pdf" becomes empty and then "Document".
 */
fun cleanBaseName(fileName: String): String {
    return fileName
        .substringBeforeLast(".")
        .replace(Regex("[^A-Za-z0-9_ -]"), "_")
        .replace(" ", "_")
        .ifBlank { "Document" }
}

/**
 * Second precision, in the device's locale, used to make export file and folder names unique.
 */
fun timeStamp(): String {
    return SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        .format(Date())
}

/**
 * Runs on IO; the page bitmap is passed in, so this writes the bitmap as it is and doesn't render
 * anything.
 */
suspend fun saveCurrentPageAsJpeg(
    context: Context,
    bitmap: Bitmap?,
    pageIndex: Int,
    pdfFileName: String
): SaveResult = withContext(Dispatchers.IO) {
    // A null bitmap gives a failure result without touching storage.
    if (bitmap == null) {
        return@withContext SaveResult(
            "JPEG Save Failed",
            "No page image available."
        )
    }

    val baseName = cleanBaseName(pdfFileName)
    // Zero-padded to three digits, one-based: index 6 becomes "007", and page 1000 and above use
    // more digits.
    val pageNumber = "%03d".format(pageIndex + 1)
    val fileName = "${baseName}_Page_${pageNumber}_${timeStamp()}.jpg"

    val relativePath = Environment.DIRECTORY_PICTURES + "/VoxPDF"

    try {
        // Q and later insert into the MediaStore Images collection; older versions write into the
        // public Pictures/VoxPDF folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }

            // A null insert or stream is turned into an exception so the catch reports it.
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            ) ?: throw Exception("Unable to create media file.")

            context.contentResolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            } ?: throw Exception("Unable to open output stream.")
        } else {
            val picturesDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "VoxPDF"
            )

            if (!picturesDir.exists()) picturesDir.mkdirs()

            val outFile = File(picturesDir, fileName)

            // JPEG quality 95, the same as the all-pages export.
            FileOutputStream(outFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
        }

        // Success text with the same location on both branches.
        SaveResult(
            "JPEG Saved Successfully",
            "File:\n$fileName\n\nLocation:\nPictures/VoxPDF/"
        )
    } catch (e: Exception) {
        // The exception message, or "Unknown error." when it has none, becomes the dialog text.
        SaveResult(
            "JPEG Save Failed",
            e.message ?: "Unknown error."
        )
    }
}

suspend fun exportAllPagesAsJpeg(
    context: Context,
    totalPages: Int,
    pdfFileName: String,
    renderPage: (Int) -> Bitmap?,
    onProgress: suspend (Int, Int) -> Unit
): SaveResult = withContext(Dispatchers.IO) {
    val baseName = cleanBaseName(pdfFileName)
    // Each export gets its own timestamped subfolder, so page names like Page_001.jpg never
    // collide between runs.
    val folderName = "${baseName}_${timeStamp()}"
    val relativePath = Environment.DIRECTORY_PICTURES + "/VoxPDF/$folderName"

    // Counters for the summary; only pages actually written are counted.
    var exportedCount = 0
    var firstFile = ""
    var lastFile = ""

    return@withContext try {
        // renderPage is called on the IO dispatcher, off the main thread.
        for (pageIndex in 0 until totalPages) {
            // Progress is reported on the main thread before each page, with the zero-based index:
            // 0 to 9 for a 10-page file.
            withContext(Dispatchers.Main) {
                onProgress(pageIndex, totalPages)
            }

            // A page that fails to render is skipped, so exportedCount can be less than
            // totalPages.
            val bitmap = renderPage(pageIndex) ?: continue
            val pageName = "Page_${"%03d".format(pageIndex + 1)}.jpg"

            // The first and last names record the range of pages written, which skipped pages can
            // shift.
            if (firstFile.isBlank()) firstFile = pageName
            lastFile = pageName

            // Same Q split as the single-page save, but with the per-export subfolder in the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, pageName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                }

                // Any insert or stream failure throws, ending the whole loop; pages already
                // written stay in the folder.
                val uri = context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                ) ?: throw Exception("Unable to create image file.")

                context.contentResolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                } ?: throw Exception("Unable to open output stream.")
            } else {
                // Below Q the subfolder is created as a nested path under public Pictures.
                val picturesDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "VoxPDF/$folderName"
                )

                if (!picturesDir.exists()) picturesDir.mkdirs()

                val outFile = File(picturesDir, pageName)

                FileOutputStream(outFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
            }

            // Counted only after the page's file is written.
            exportedCount++
        }

        // The summary lists the folder and the first and last file names.
        SaveResult(
            "Export Complete",
            "PDF:\n$pdfFileName\n\n" +
                    "Pages Exported:\n$exportedCount\n\n" +
                    "Folder:\nPictures/VoxPDF/$folderName/\n\n" +
                    "First File:\n$firstFile\n\n" +
                    "Last File:\n$lastFile"
        )
    } catch (e: Exception) {
        // Reached from the first failing page onward; the count of pages written so far is not
        // reported.
        SaveResult(
            "Export Failed",
            e.message ?: "Unknown error."
        )
    }
}

/**
 * Recognition runs on the Default dispatcher; a null bitmap gives an empty string without calling
 * ML Kit.
 */
suspend fun runOcrOnBitmap(bitmap: Bitmap?): String {
    return withContext(Dispatchers.Default) {
        if (bitmap == null) return@withContext ""

        try {
            // A recognizer client is got with the default Latin options on every call.
            val recognizer = TextRecognition.getClient(
                TextRecognizerOptions.DEFAULT_OPTIONS
            )

            // The rotation is 0, because rendered pages are already upright.
            val image = InputImage.fromBitmap(bitmap, 0)
            // await() suspends until ML Kit's Task finishes and throws if it fails.
            val result = recognizer.process(image).await()

            // All recognized blocks joined into one string; it can be empty for a page without
            // text.
            result.text
        } catch (e: Exception) {
            "OCR failed: ${e.message}"
        }
    }
}

/**
 * OCR of one zero-based page of the open PDF, rendered by the activity's export renderer.
 */
suspend fun runOcrForCurrentPageValue(context: Context, pdfName: String, page: Int): String =
    runOcrOnBitmap((context as MainActivity).renderPageForExport(page)).ifBlank { "No readable text found." }

/**
 * Writes text that was already recognized into a new file; no OCR is done here.
 */
suspend fun saveOcrTextAsTxt(
    context: Context,
    text: String,
    pdfFileName: String,
    pageIndex: Int
): SaveResult {
    return withContext(Dispatchers.IO) {
        val cleanBaseName = cleanBaseName(pdfFileName)
        // One-based, zero-padded page number plus a timestamp, for example "My_Book_Page_003_OCR_"
        // followed by the stamp and ".txt".
        val fileName =
            "${cleanBaseName}_Page_${String.format("%03d", pageIndex + 1)}_OCR_${timeStamp()}.txt"

        val relativePath = Environment.DIRECTORY_DOCUMENTS + "/VoxPDF"

        try {
            // Below Q, direct file write to public Documents/VoxPDF; otherwise MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    ),
                    "VoxPDF"
                )

                if (!directory.exists()) directory.mkdirs()

                val file = File(directory, fileName)
                file.writeText(text, Charsets.UTF_8)
            } else {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath)
                }

                // A null insert or stream is turned into an exception so the failure result is
                // returned.
                val uri = context.contentResolver.insert(
                    MediaStore.Files.getContentUri("external"),
                    contentValues
                ) ?: throw Exception("Unable to create text file.")

                context.contentResolver.openOutputStream(uri)?.use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                } ?: throw Exception("Unable to open output stream.")
            }

            // The same location is reported for both branches.
            SaveResult(
                title = "OCR TXT Saved Successfully",
                message = "File:\n$fileName\n\nLocation:\nDocuments/VoxPDF/"
            )
        } catch (e: Exception) {
            SaveResult(
                title = "TXT Save Failed",
                message = e.message ?: "Unknown error."
            )
        }
    }
}

/**
 * Runs OCR on every page in order and writes all results to one text file at the end.
 */
suspend fun ocrEntirePdfToTxt(
    context: Context,
    totalPages: Int,
    pdfFileName: String,
    renderPage: (Int) -> Bitmap?,
    onProgress: suspend (current: Int, total: Int) -> Unit
): SaveResult {
    return withContext(Dispatchers.IO) {
        val cleanBaseName = cleanBaseName(pdfFileName)
        val fileName = "${cleanBaseName}_FULL_OCR_${timeStamp()}.txt"
        val relativePath = Environment.DIRECTORY_DOCUMENTS + "/VoxPDF"

        // All pages are held in memory until the loop ends; a failure on any page means no file is
        // written.
        val allText = StringBuilder()

        try {
            for (pageIndex in 0 until totalPages) {
                // Progress is reported on the main thread before each page, with a zero-based
                // index.
                withContext(Dispatchers.Main) {
                    onProgress(pageIndex, totalPages)
                }

                // A null render gives an empty OCR result, so the page gets the placeholder text
                // below.
                val bitmap = renderPage(pageIndex)
                val rawText = runOcrOnBitmap(bitmap)
                // Blank results are replaced so that every page section has some text under its
                // banner.
                val cleanText = rawText.ifBlank { "No readable text found." }

                // A banner with the one-based page number comes before each page's text.
                allText.append("========================================\n")
                allText.append("PAGE ${pageIndex + 1}\n")
                allText.append("========================================\n\n")
                allText.append(cleanText)
                allText.append("\n\n")
            }

            val finalText = allText.toString()

            // The finished text is written once, using the same Q split as the single-page save.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    ),
                    "VoxPDF"
                )

                if (!directory.exists()) directory.mkdirs()

                val file = File(directory, fileName)
                file.writeText(finalText, Charsets.UTF_8)
            } else {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath)
                }

                val uri = context.contentResolver.insert(
                    MediaStore.Files.getContentUri("external"),
                    contentValues
                ) ?: throw Exception("Unable to create OCR text file.")

                context.contentResolver.openOutputStream(uri)?.use {
                    it.write(finalText.toByteArray(Charsets.UTF_8))
                } ?: throw Exception("Unable to open output stream.")
            }

            // "Pages Scanned" reports totalPages, including pages that gave only the placeholder.
            SaveResult(
                title = "Full OCR Complete",
                message =
                    "PDF:\n$pdfFileName\n\n" +
                    "Pages Scanned:\n$totalPages\n\n" +
                    "File:\n$fileName\n\n" +
                    "Location:\nDocuments/VoxPDF/"
            )
        } catch (e: Exception) {
            // Any exception, during OCR or while writing, gives a failure result.
            SaveResult(
                title = "Full OCR Failed",
                message = e.message ?: "Unknown error."
            )
        }
    }
}

/**
 * Renders small page bitmaps on the IO dispatcher for the thumbnail grid.
 */
suspend fun buildThumbnails(
    totalPages: Int,
    renderThumbnail: (Int) -> Bitmap?,
    onProgress: suspend (current: Int, total: Int) -> Unit
): List<Pair<Int, Bitmap>> = withContext(Dispatchers.IO) {
    val thumbnails = mutableListOf<Pair<Int, Bitmap>>()

    // Thumbnails are only built for the first 60 pages
    val limit = totalPages.coerceAtMost(60)

    // Progress uses limit as the total, so a 200-page file reports 0 to 59 of 60.
    for (i in 0 until limit) {
        // Switches to the main thread for progress, because onProgress updates UI state.
        withContext(Dispatchers.Main) {
            onProgress(i, limit)
        }

        val bmp = renderThumbnail(i)

        // Pages that fail to render are left out, and the Pair keeps the real page index.
        if (bmp != null) {
            thumbnails.add(Pair(i, bmp))
        }
    }

    // Holds up to 60 pairs in ascending page order.
    thumbnails
}

/**
 * Case-insensitive keyword search over every page's OCR text; the caller passes a trimmed keyword.
 */
suspend fun searchOcrInsidePdf(
    totalPages: Int,
    keyword: String,
    renderPage: (Int) -> Bitmap?,
    onProgress: suspend (current: Int, total: Int) -> Unit
): SaveResult = withContext(Dispatchers.IO) {
    try {
        val foundPages = mutableListOf<Int>()
        // Both sides are lowercased in the default locale, so "Cat" matches "CAT".
        val lowerKeyword = keyword.lowercase(Locale.getDefault())

        for (i in 0 until totalPages) {
            // Progress before each page, zero-based, on the main thread.
            withContext(Dispatchers.Main) {
                onProgress(i, totalPages)
            }

            // Each page is rendered and recognized in order.
            val bitmap = renderPage(i)
            val pageText = runOcrOnBitmap(bitmap)

            // A plain substring match: "cat" also matches "concatenate".
            if (pageText.lowercase(Locale.getDefault()).contains(lowerKeyword)) {
                // Matches are stored one-based, for display and for Jump To Page.
                foundPages.add(i + 1)
            }
        }

        // No matches gives a "Not found" result instead of an empty list.
        if (foundPages.isEmpty()) {
            SaveResult(
                "Search Complete",
                "Keyword:\n$keyword\n\nResult:\nNot found in this PDF."
            )
        } else {
            // Matches on indices 0 and 4 give "1, 5" and a total of 2 page(s).
            val pageList = foundPages.joinToString(", ")

            SaveResult(
                "Search Complete",
                "Keyword:\n$keyword\n\nFound On Page:\n$pageList\n\nTotal Matches:\n${foundPages.size} page(s)\n\nUse Jump To Page to go directly to any found page."
            )
        }

    } catch (e: Exception) {
        // A thrown exception stops the search and reports its message.
        SaveResult("Search Failed", e.message ?: "Unknown error.")
    }
}
fun copyTextToClipboard(context: Context, text: String) {
    // The system clipboard service, cast to ClipboardManager.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The text becomes a plain-text clip with the label "VoxPDF OCR Text", replacing the current
    // clipboard contents.
    val clip = ClipData.newPlainText("VoxPDF OCR Text", text)
    clipboard.setPrimaryClip(clip)
}

fun sharePdf(context: Context, pdfUri: Uri?, pdfFileName: String) {
    // With no open PDF, a toast is shown and no intent is sent.
    if (pdfUri == null) {
        Toast.makeText(context, "No PDF loaded", Toast.LENGTH_SHORT).show()
        return
    }

    // Sends the open document's content Uri as a stream, with the file name as subject.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, pdfUri)
        putExtra(Intent.EXTRA_SUBJECT, pdfFileName)
        // Grants the receiving app read access to the content Uri, which it otherwise could not
        // open.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    try {
        // Wrapped in a chooser; a failure to start it shows a toast instead of crashing.
        context.startActivity(Intent.createChooser(intent, "Share PDF"))
    } catch (e: Exception) {
        Toast.makeText(context, "No app available to share PDF", Toast.LENGTH_SHORT).show()
    }
}

fun shareText(context: Context, text: String) {
    // Shares the given text as plain text through a chooser.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "VoxPDF OCR Text")
        putExtra(Intent.EXTRA_TEXT, text)
    }

    // Starts the chooser with no try/catch around it.
    context.startActivity(Intent.createChooser(intent, "Share OCR Text"))
}
