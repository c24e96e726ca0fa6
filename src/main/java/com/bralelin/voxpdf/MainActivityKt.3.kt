package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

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
    thumbnails: MutableState<List<Bitmap>>,
    bookmarkPages: MutableState<List<Int>>,
    notesList: MutableState<List<String>>,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busyText: MutableState<String>,
    pdfUri: () -> Uri?,
    scope: CoroutineScope,
    renderThumbnail: (Int) -> Bitmap?,
    renderPageForExport: (Int) -> Bitmap?,
    recentFiles: MutableState<List<String>>,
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
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101010))
    ) {
        // Padding is dropped in full screen so the page can use the whole display.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (fullScreenMode.value) 0.dp else 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // In full screen the toolbar is not composed at all. The Exit button drawn over the
            // page is then the only way back.
            if (!fullScreenMode.value) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The tools menu is disabled while busy, so a second long task cannot be
                    // started from it.
                    TextButton(
                        onClick = { showToolsDialog.value = true },
                        modifier = Modifier.width(48.dp),
                        enabled = !isBusy.value,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text("☰", color = Color.White)
                    }

                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "VoxPDF Reader",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge
                        )
                        TextButton(
                            onClick = { openAboutLink(context) },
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
                        // Full screen and Close both need a page on screen and no busy work
                        // running.
                        TextButton(
                            onClick = { toggleFullScreen(bitmap, fullScreenMode) },
                            modifier = Modifier.width(48.dp),
                            enabled = bitmap.value != null && !isBusy.value,
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            FullScreenButtonLabel(bitmap)
                        }
                        // Closing also resets page, counts, OCR text, thumbnails, bookmarks,
                        // notes, zoom and pan, so the next document starts from a clean state.
                        TextButton(
                            onClick = {
                                closePdfAndReset(
                                    closePdf, bitmap, fullScreenMode, currentPage, totalPages, ocrText,
                                    thumbnails, bookmarkPages, notesList, zoom, offset
                                )
                            },
                            modifier = Modifier.width(48.dp),
                            enabled = bitmap.value != null && !isBusy.value,
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            CloseButtonLabel(bitmap)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

            if (bitmap.value != null) {
                if (!fullScreenMode.value) {
                    // currentPage is zero-based, so it is shown plus one: index 0 of 12 reads
                    // "Page 1 / 12".
                    Text(
                        "${pdfName()}  |  Page ${currentPage.intValue + 1} / ${totalPages.intValue}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(6.dp))
                }

                // weight(1f) gives the page view all height left after the header and footer.
                // clipToBounds keeps a zoomed or panned page from drawing over them.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clipToBounds()
                        .background(if (fullScreenMode.value) Color.Black else Color(0xFF1A1A1A))
                        .pointerInput(Unit) {
                            // Each pinch step multiplies the current zoom by the gesture factor,
                            // so steps of 1.1 then 1.2 give 1.32. The pan is added to the offset
                            // in pixels.
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                zoom.floatValue *= gestureZoom
                                offset.value += pan
                            }
                        }
                        .pointerInput(Unit) {
                            // Double tap restores zoom 1 and zero pan, which also lets swipe
                            // paging work again, since paging needs zoom of 1 or less.
                            detectTapGestures(onDoubleTap = {
                                zoom.floatValue = 1f
                                offset.value = Offset.Zero
                            })
                        }
                        .pointerInput(currentPage.intValue, totalPages.intValue, zoom.floatValue) {
                            // Horizontal swipe turns the page when not zoomed in
                            var dragTotal = 0f
                            // dragTotal adds up horizontal movement over one drag and is reset at
                            // each drag start, so only the net direction of that drag counts.
                            detectHorizontalDragGestures(
                                onDragStart = { dragTotal = 0f },
                                onDragEnd = {
                                    if (zoom.floatValue <= 1f && totalPages.intValue > 0) {
                                        // A negative total means the finger moved left, which goes
                                        // to the next page; a positive total goes back one page;
                                        // exactly zero stays put.
                                        val target = when {
                                            dragTotal < 0 -> currentPage.intValue + 1
                                            dragTotal > 0 -> currentPage.intValue - 1
                                            else -> currentPage.intValue
                                        }
                                        // Out-of-range targets are ignored: on index 0 a right
                                        // swipe gives -1, and on index 9 of 10 pages a left swipe
                                        // gives 10, so neither turns the page.
                                        if (target != currentPage.intValue && target in 0 until totalPages.intValue) {
                                            currentPage.intValue = target
                                            // If renderPage returns null, bitmap becomes null and
                                            // the screen falls back to the "Open PDF" button in
                                            // the else branch below.
                                            bitmap.value = renderPage(target)
                                            // Any OCR text belonged to the previous page, so it is
                                            // cleared when the page changes.
                                            ocrText.value = ""
                                            // Only the pan is reset here; zoom is already at most
                                            // 1 to reach this point.
                                            offset.value = Offset.Zero
                                        }
                                    }
                                },
                                onHorizontalDrag = { _, amount -> dragTotal += amount }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Reached only inside the bitmap.value != null branch of this composition, so
                    // the non-null assertion matches that check.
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

                    if (fullScreenMode.value) {
                        Column(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp),
                            horizontalAlignment = Alignment.End
                        ) {
                            // Exit clears the flag directly instead of toggling, so it can only
                            // leave full screen.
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
                // With no page bitmap, the page area shows only the picker button.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // The picker result is handled by the launcher's own callback, not here.
                    TextButton(onClick = { launchPdfPicker(picker) }) {
                        Text("Open PDF")
                    }
                }
            }

            if (!fullScreenMode.value) {
                FooterBralelin()
            }
        }

        // The busy overlay is composed after the Column, so it is drawn on top of the reader. Its
        // colour is a translucent black.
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
                    // busyText is set by whatever task raised isBusy, so the overlay says what is
                    // running.
                    Text(busyText.value, color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("Please wait...", color = Color.LightGray, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }

    // Each dialog is driven by its own flag and sits outside the main Box, so it is composed on
    // top of the reader independently of full screen mode.
    if (showToolsDialog.value) {
        AlertDialog(
            onDismissRequest = { showToolsDialog.value = false },
            confirmButton = { ToolsDialogConfirm(showToolsDialog) },
            title = { Text("Tools") },
            text = {
                ToolsDialogText(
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

    // Only this dialog's dismiss button gets the coroutine scope for its work; the confirm button
    // gets only the context and the OCR text.
    if (showOcrDialog.value) {
        AlertDialog(
            onDismissRequest = { showOcrDialog.value = false },
            confirmButton = { OcrDialogConfirm(context, ocrText) },
            dismissButton = {
                OcrDialogDismiss(
                    scope, context, pdfName, ocrText, currentPage, showOcrDialog,
                    infoTitle, infoMessage, showInfoDialog
                )
            },
            title = { Text("OCR Text") },
            text = { OcrDialogText(ocrText) }
        )
    }

    if (showNoteDialog.value) {
        AlertDialog(
            onDismissRequest = { showNoteDialog.value = false },
            confirmButton = {
                NoteDialogConfirm(
                    context, pdfName, currentPage, pageNoteText, showNoteDialog,
                    infoTitle, infoMessage, showInfoDialog
                )
            },
            dismissButton = { NoteDialogDismiss(context, pdfName, currentPage, pageNoteText, showNoteDialog) },
            title = { NoteDialogTitle(currentPage) },
            text = { NoteDialogText(pdfName, pageNoteText) }
        )
    }

    if (showNotesListDialog.value) {
        AlertDialog(
            onDismissRequest = { showNotesListDialog.value = false },
            confirmButton = { NotesListDialogConfirm(showNotesListDialog) },
            dismissButton = {
                NotesListDialogDismiss(
                    scope, context, pdfName, showNotesListDialog, infoTitle, infoMessage,
                    showInfoDialog, notesList
                )
            },
            title = { Text("Notes") },
            text = {
                NotesListDialogText(
                    renderPage, context, notesList, totalPages, currentPage, bitmap, ocrText,
                    zoom, offset, showNotesListDialog
                )
            }
        )
    }

    if (showBookmarksDialog.value) {
        AlertDialog(
            onDismissRequest = { showBookmarksDialog.value = false },
            confirmButton = { BookmarksDialogConfirm(showBookmarksDialog) },
            dismissButton = { BookmarksDialogDismiss(context, pdfName, bookmarkPages, showBookmarksDialog) },
            title = { Text("Bookmarks") },
            text = {
                BookmarksDialogText(
                    renderPage, context, bookmarkPages, totalPages, currentPage, bitmap, ocrText,
                    zoom, offset, showBookmarksDialog
                )
            }
        )
    }

    if (showThumbnailDialog.value) {
        AlertDialog(
            onDismissRequest = { showThumbnailDialog.value = false },
            confirmButton = { ThumbnailDialogConfirm(showThumbnailDialog) },
            title = { Text("Thumbnails") },
            text = {
                ThumbnailDialogText(
                    renderPage, thumbnails, currentPage, bitmap, ocrText, zoom, offset, showThumbnailDialog
                )
            }
        )
    }

    if (showRecentDialog.value) {
        AlertDialog(
            onDismissRequest = { showRecentDialog.value = false },
            confirmButton = { RecentDialogConfirm(showRecentDialog) },
            dismissButton = { RecentDialogDismiss(context, recentFiles, showRecentDialog) },
            title = { Text("Recent Files") },
            text = {
                RecentDialogText(
                    openPdf, context, pageCount, renderPage, recentFiles, currentPage, totalPages,
                    bitmap, ocrText, zoom, offset, showRecentDialog
                )
            }
        )
    }

    // The jump confirm receives the page count and render function, so it can check the entered
    // number and show the chosen page.
    if (showJumpDialog.value) {
        AlertDialog(
            onDismissRequest = { showJumpDialog.value = false },
            confirmButton = {
                JumpDialogConfirm(
                    context, renderPage, jumpPageText, totalPages, currentPage, bitmap, ocrText,
                    zoom, offset, showJumpDialog
                )
            },
            dismissButton = { JumpDialogDismiss(showJumpDialog) },
            title = { Text("Go to Page") },
            text = { JumpDialogText(totalPages, jumpPageText) }
        )
    }

    // Search uses the export renderer and runs in the busy state with the overlay shown.
    if (showSearchDialog.value) {
        AlertDialog(
            onDismissRequest = { showSearchDialog.value = false },
            confirmButton = {
                SearchDialogConfirm(
                    context, scope, renderPageForExport, searchKeyword, showSearchDialog, isBusy,
                    totalPages, busyText, infoTitle, infoMessage, showInfoDialog
                )
            },
            dismissButton = { SearchDialogDismiss(showSearchDialog) },
            title = { Text("Search") },
            text = { SearchDialogText(searchKeyword) }
        )
    }

    // The info dialog shows the title and message set by whichever action last reported a result.
    if (showInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showInfoDialog.value = false },
            confirmButton = { InfoDialogConfirm(showInfoDialog) },
            title = { InfoDialogTitle(infoTitle) },
            text = { InfoDialogText(infoMessage) }
        )
    }
}
