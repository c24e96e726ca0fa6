package com.bralelin.voxpdf

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Builds the tools menu list. The document tools are only offered while a page bitmap is loaded.
fun LazyListScope.addToolsItems(
    pdfPicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    showToolsMenu: MutableState<Boolean>,
    context: android.content.Context,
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
    scope: kotlinx.coroutines.CoroutineScope,
    renderThumbnail: (Int) -> Bitmap?,
    isBusy: MutableState<Boolean>,
    busyText: MutableState<String>,
    thumbnails: MutableState<List<Bitmap>>,
    showThumbnails: MutableState<Boolean>,
    bookmarks: MutableState<List<Int>>,
    showBookmarks: MutableState<Boolean>,
    noteText: MutableState<String>,
    showNoteEditor: MutableState<Boolean>,
    notes: MutableState<List<String>>,
    showNotes: MutableState<Boolean>,
    renderPageForExport: (Int) -> Bitmap?,
    ocrText: MutableState<String>,
    showOcrDialog: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>
) {

    item { Spacer(modifier = Modifier.height(20.dp)) }

    item {
        openPdfItem(pdfPicker, showToolsMenu)
    }

    item {
        recentFilesItem(context, showToolsMenu, recentPdfs, showRecentFiles)
    }

    // This check runs each time the list content is built. Open PDF and Recent Files above it are
    // listed whether or not a page is loaded.
    if (bitmap.value != null) {

        item { Spacer(modifier = Modifier.height(12.dp)) }

        item {

            Text(
                text = "DOCUMENT TOOLS",
                color = GoldPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        item {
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
            jumpToPageItem(showToolsMenu, currentPage, jumpPage, showJumpToPage)
        }

        item {
            thumbnailsItem(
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
            exportJpgItem(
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
            bookmarksItem(context, pdfName, showToolsMenu, bookmarks, showBookmarks)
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
            exportAllJpgItem(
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
            ocrAllItem(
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
            ocrPageItem(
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
            ocrAllTextItem(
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
            searchItem(showToolsMenu, searchQuery, showSearch)
        }
    }
}

@Composable
fun LazyItemScope.openPdfItem(
    pdfPicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    showToolsMenu: MutableState<Boolean>
) {
    // The click lambda is remembered with the picker as its key. The tools menu is hidden before
    // the picker launches, and the picker only offers files of type application/pdf.
    VoxMenuItem("📂 Open PDF", remember(pdfPicker) {
        {
            setShowToolsDialog(showToolsMenu, false); pdfPicker.launch(arrayOf("application/pdf"))
        }
    })
}

@Composable
fun LazyItemScope.recentFilesItem(
    context: android.content.Context,
    showToolsMenu: MutableState<Boolean>,
    recentPdfs: MutableState<List<RecentPdf>>,
    showRecentFiles: MutableState<Boolean>
) {
    VoxMenuItem("🕘 Recent Files", remember(context) {
        {
            // The recent list is reloaded from storage on every tap, before the dialog flag is
            // set, so the dialog opens on the freshly loaded list rather than on whatever the
            // state held earlier.
            setShowToolsDialog(
                showToolsMenu, false
            ); setRecentFiles(recentPdfs, loadRecentPdfs(context)); setShowRecentDialog(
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
    // The lambda is remembered with pdfName as its key. The name is still read through pdfName()
    // on each tap, so it reflects the document open at that moment.
    VoxMenuItem("📄 PDF Information", remember(pdfName) {
        {
            // Pages, current page and zoom are read when the item is tapped, not when the menu is
            // built. currentPage is zero-based and shown one-based. Zoom is a factor turned into a
            // percent and truncated by toInt, e.g. index 4 of 12 at zoom 1.255 reads "5 / 12" and
            // "125%".
            setShowToolsDialog(showToolsMenu, false); showInfo(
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
