package com.bralelin.voxpdf

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext

/**
 * Holds all screen state and the file picker, passing the state holders down to VoxPdfAppContent.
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
    val scope = rememberCoroutineScope()
    val currentPageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val currentPageIndex = remember { mutableIntStateOf(0) }
    val totalPages = remember { mutableIntStateOf(0) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val ocrResultText = remember { mutableStateOf("") }
    val showOcrDialog = remember { mutableStateOf(false) }
    val infoDialogTitle = remember { mutableStateOf("") }
    val infoDialogMessage = remember { mutableStateOf("") }
    val showInfoDialog = remember { mutableStateOf(false) }
    val isBusy = remember { mutableStateOf(false) }
    val busyText = remember { mutableStateOf("") }
    val showSearchDialog = remember { mutableStateOf(false) }
    val searchKeyword = remember { mutableStateOf("") }
    val showJumpDialog = remember { mutableStateOf(false) }
    val jumpPageInput = remember { mutableStateOf("") }
    val showRecentDialog = remember { mutableStateOf(false) }
    // The initializer runs only on first composition; later recompositions keep this list.
    val recentPdfList = remember { mutableStateOf(loadRecentPdfs(context)) }
    val showThumbnailDialog = remember { mutableStateOf(false) }
    val thumbnailList = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val showBookmarksDialog = remember { mutableStateOf(false) }
    val bookmarkPages = remember { mutableStateOf<List<Int>>(emptyList()) }
    val showNoteDialog = remember { mutableStateOf(false) }
    val pageNoteInput = remember { mutableStateOf("") }
    val showNotesListDialog = remember { mutableStateOf(false) }
    val pageNotesList = remember { mutableStateOf<List<String>>(emptyList()) }
    val showToolsDialog = remember { mutableStateOf(false) }
    val fullScreenMode = remember { mutableStateOf(false) }

    // OpenDocument yields null when the picker is cancelled, and then all state stays untouched.
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { pickedUri: Uri ->
            openPdf(pickedUri)
            // Runs after openPdf so that pdfName() and pageCount() report the picked file rather
            // than the previous one.
            addToRecentPdfs(context, pickedUri, pdfName(), pageCount())
            // A new document always starts on page 0 with zoom 1 and no pan offset.
            currentPageIndex.intValue = 0
            totalPages.intValue = pageCount()
            ocrResultText.value = ""
            zoom.floatValue = 1f
            offset.value = Offset.Zero
            // Rendering is posted to a later main-thread message, so the state resets above are
            // applied first; a null bitmap shows a toast and zeroes totalPages, so the document
            // counts as having no pages.
            Handler(Looper.getMainLooper()).post {
                currentPageBitmap.value = renderPage(0)
                if (currentPageBitmap.value == null) {
                    Toast.makeText(context, "Failed to render page", Toast.LENGTH_SHORT).show()
                    totalPages.intValue = 0
                }
            }
        }
    }

    // Every argument is positional, so this order must match the VoxPdfAppContent parameter list
    // exactly.
    MaterialTheme(content = { VoxPdfAppContent(fullScreenMode, pdfName, renderPage, isBusy, showToolsDialog, context, closePdf, currentPageBitmap, currentPageIndex, totalPages, ocrResultText, thumbnailList, bookmarkPages, pageNotesList, zoom, offset, pickPdf, busyText, pdfUri, scope, renderThumbnail, renderPageForExport, recentPdfList, showRecentDialog, infoDialogTitle, infoDialogMessage, showInfoDialog, jumpPageInput, showJumpDialog, showThumbnailDialog, showBookmarksDialog, pageNoteInput, showNoteDialog, showNotesListDialog, showOcrDialog, searchKeyword, showSearchDialog, openPdf, pageCount) })
}
