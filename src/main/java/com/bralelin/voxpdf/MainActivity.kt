package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Entries of the lazy tools menu; each one closes the menu before running its action.
@Composable
private fun LazyItemScope.shareItem(
    context: Context,
    pdfUri: () -> Uri,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>
) {
    VoxMenuItem("📤 Share PDF") {
        showToolsDialog.value = false
        // The Uri and name are read at click time, so the currently open PDF is shared.
        sharePdf(context, pdfUri(), pdfName())
    }
}

@Composable
private fun LazyItemScope.jumpItem(
    showToolsDialog: MutableState<Boolean>,
    currentPage: MutableIntState,
    jumpPageText: MutableState<String>,
    showJumpDialog: MutableState<Boolean>
) {
    VoxMenuItem("📑 Jump To Page") {
        showToolsDialog.value = false
        // Pages are zero-based internally; the jump field is prefilled one-based, so page index 0
        // shows "1".
        jumpPageText.value = (currentPage.intValue + 1).toString()
        showJumpDialog.value = true
    }
}

@Composable
private fun LazyItemScope.thumbnailItem(
    scope: CoroutineScope,
    renderThumbnail: (Int) -> Bitmap,
    showToolsDialog: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    busyText: MutableState<String>,
    totalPages: MutableIntState,
    thumbnails: MutableState<Map<Int, Bitmap>>,
    showThumbnailDialog: MutableState<Boolean>
) {
    VoxMenuItem("🖼 Thumbnail Navigator") {
        showToolsDialog.value = false

        // The busy flag is raised before rendering and cleared before the dialog is shown, so the
        // busy text and the navigator never appear together.
        scope.launch {
            isBusy.value = true
            busyText.value = "Loading thumbnails..."
            // Renders every page up front, keyed by zero-based page index; with zero pages the map
            // is empty and the dialog still opens.
            thumbnails.value = (0 until totalPages.intValue).associateWith { renderThumbnail(it) }
            isBusy.value = false
            showThumbnailDialog.value = true
        }
    }
}

@Composable
private fun LazyItemScope.bookmarkItem(
    context: Context,
    pdfName: () -> String,
    currentPage: MutableIntState,
    showToolsDialog: MutableState<Boolean>,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    VoxMenuItem("⭐ Bookmark This Page") {
        // Bookmarks are stored one-based, matching the page number shown to the user.
        saveBookmark(
            context = context,
            pdfFileName = pdfName(),
            pageNumber = currentPage.intValue + 1
        )

        showToolsDialog.value = false

        showInfo(
            infoTitle = infoTitle,
            infoMessage = infoMessage,
            showInfoDialog = showInfoDialog,
            title = "Bookmark Saved",
            message = "PDF:\n${pdfName()}\n\nPage:\n${currentPage.intValue + 1}"
        )
    }
}

@Composable
private fun LazyItemScope.viewBookmarksItem(
    context: Context,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>,
    bookmarkPages: MutableState<List<Int>>,
    showBookmarksDialog: MutableState<Boolean>
) {
    VoxMenuItem("📚 View Bookmarks") {
        showToolsDialog.value = false

        // Reloaded on every open, so bookmarks saved since the last view appear.
        bookmarkPages.value = loadBookmarks(context, pdfName())

        showBookmarksDialog.value = true
    }
}

@Composable
private fun LazyItemScope.noteItem(
    context: Context,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>,
    currentPage: MutableIntState,
    pageNoteText: MutableState<String>,
    showNoteDialog: MutableState<Boolean>
) {
    VoxMenuItem("📝 Note This Page") {
        showToolsDialog.value = false

        // Prefills the dialog with any saved note for this one-based page, so editing starts from
        // the existing text.
        pageNoteText.value = loadPageNote(context, pdfName(), currentPage.intValue + 1)

        showNoteDialog.value = true
    }
}

@Composable
private fun LazyItemScope.notesListItem(
    context: Context,
    pdfName: () -> String,
    showToolsDialog: MutableState<Boolean>,
    notesList: MutableState<List<PageNote>>,
    showNotesListDialog: MutableState<Boolean>
) {
    VoxMenuItem("📋 Page Notes") {
        showToolsDialog.value = false

        notesList.value = loadAllPageNotes(context, pdfName())

        showNotesListDialog.value = true
    }
}
