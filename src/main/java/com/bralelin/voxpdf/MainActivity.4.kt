package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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

@Composable
fun BookmarksCloseButton(showBookmarksDialog: MutableState<Boolean>) {
    TextButton(onClick = { setShowBookmarksDialog(showBookmarksDialog, false) }) { Text("Close") }
}

@Composable
fun ClearBookmarksButton(
    context: Context,
    pdfName: () -> String,
    bookmarkPages: MutableState<List<Int>>,
    showBookmarksDialog: MutableState<Boolean>
) {
    // Stored bookmarks are removed, then the in-memory list is emptied, before the dialog closes.
    TextButton(
        onClick = {
            clearBookmarks(context, pdfName())
            setBookmarkPages(bookmarkPages, emptyList())
            setShowBookmarksDialog(showBookmarksDialog, false)
            Toast.makeText(context, "Bookmarks cleared", Toast.LENGTH_SHORT).show()
        }
    ) { Text("Clear") }
}

fun closeThumbnailDialog(showThumbnailDialog: MutableState<Boolean>) {
    setShowThumbnailDialog(showThumbnailDialog, false)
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
    if (thumbnails.value.isEmpty()) {
        Text("No thumbnails available.")
    } else {
        // The grid has three fixed columns and a height capped at 460dp, so a long document
        // scrolls inside the dialog instead of growing it.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The index is a zero-based page number. It goes unchanged to renderPage, and only the
            // labels add one, so index 0 shows as "Page 1".
            items(thumbnails.value) { (index, thumbnail) ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The page is rendered first and the dialog is closed afterwards, both
                            // in the same click.
                            renderPage(index)
                            setShowThumbnailDialog(showThumbnailDialog, false)
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        bitmap = thumbnail.asImageBitmap(),
                        contentDescription = "Page ${index + 1} thumbnail",
                        modifier = Modifier
                            .size(width = 80.dp, height = 112.dp)
                            .border(1.dp, if (currentPage.intValue == index) Color.Black else Color.LightGray),
                        contentScale = ContentScale.Fit
                    )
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
    TextButton(onClick = { setShowThumbnailDialog(showThumbnailDialog, false) }) { Text("Close") }
}

@Composable
fun CloseRecentButton(showRecentDialog: MutableState<Boolean>) {
    TextButton(onClick = { closeRecentDialog(showRecentDialog) }) { Text("Close") }
}

fun closeRecentDialog(showRecentDialog: MutableState<Boolean>) {
    setShowRecentDialog(showRecentDialog, false)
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
    if (recentFiles.value.isEmpty()) {
        Text("No recent PDF yet.")
    } else {
        // The list height is capped at 420dp so that many recent files scroll within the dialog.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(recentFiles.value) { item ->
                val actions = remember(item.uriString) {
                    // The actions are remembered per URI, so recomposing the list reuses the same
                    // lambdas for an entry instead of rebuilding them on every pass.
                    RecentPdfItemActions(
                        openPdf = { openPdf(item.uriString) },
                        reopenLastPage = {
                            val uri = item.uriString.toUri()
                            val count = pageCount()
                            val pageIndex = item.lastPage.coerceAtLeast(0)
                            // Jump straight to the saved page when it is still valid, otherwise open from the start
                            if (item.lastPage >= 0 && count != null && pageIndex < count) {
                                // Before rendering the saved page, the previous page's bitmap, OCR
                                // text, zoom and pan are reset so none of them carry over to the
                                // new page.
                                totalPages.intValue = count
                                bitmap.value = null
                                ocrText.value = ""
                                zoom.floatValue = 1f
                                offset.value = Offset.Zero
                                renderPage(pageIndex)
                                // The saved page is stored again for this URI, and the list is
                                // then reloaded so the open dialog matches what was persisted.
                                saveRecentPdf(context, uri, pageCount, item.lastPage)
                                recentFiles.value = loadRecentPdfs(context, pageCount)
                                setShowRecentDialog(showRecentDialog, false)
                                Toast.makeText(context, "Reopened last page", Toast.LENGTH_SHORT).show()
                            } else {
                                // A negative saved page, an unknown page count, or a page past the
                                // end falls back to a normal open. For example, a lastPage of 5
                                // with a count of 4 ends up here.
                                openPdf(item.uriString)
                            }
                        }
                    )
                }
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
    TextButton(
        onClick = { clearRecentFiles(context, recentFiles, showRecentDialog) }
    ) { Text("Clear") }
}

fun clearRecentFiles(
    context: Context,
    recentFiles: MutableState<List<RecentPdf>>,
    showRecentDialog: MutableState<Boolean>
) {
    // Stored entries are cleared first, then the in-memory list is emptied, so the UI and storage
    // both end up empty.
    clearRecentPdfs(context)
    recentFiles.value = emptyList()
    setShowRecentDialog(showRecentDialog, false)
    Toast.makeText(context, "Recent PDFs cleared", Toast.LENGTH_SHORT).show()
}
