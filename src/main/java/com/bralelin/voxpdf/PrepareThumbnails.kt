/*
 * Builds page thumbnails through buildThumbnails behind a busy indicator, stores them, then opens
 * the thumbnail dialog.
 */
package com.bralelin.voxpdf

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun prepareThumbnails(renderThumbnail: (Int) -> Bitmap?, isBusy: MutableState<Boolean>, busyText: MutableState<String>, totalPages: MutableIntState, thumbnails: MutableState<List<Pair<Int, Bitmap>>>, showThumbnailDialog: MutableState<Boolean>) {
    // The list is stored before the busy flag clears and the dialog opens, so the dialog opens
    // with it.
    isBusy.value = true; busyText.value = "Preparing thumbnails..."; val list = buildThumbnails(totalPages.intValue, renderThumbnail) { page, total -> busyText.value = "Thumbnail page ${page} / ${total}..." }; thumbnails.value = list; isBusy.value = false; showThumbnailDialog.value = true
}
