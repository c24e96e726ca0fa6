/*
 * Searches the OCR text of every page for a keyword, updating the busy text with progress, then
 * shows the result's title and message in the info dialog.
 */
package com.bralelin.voxpdf

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun searchOcrPdfTask(
    keyword: String,
    renderPageForExport: (Int) -> Bitmap?,
    isBusy: MutableState<Boolean>,
    totalPages: MutableIntState,
    busyText: MutableState<String>,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    isBusy.value = true
    // Page 1 is shown up front, so the overlay has a count before the first progress callback
    // arrives.
    busyText.value = "Searching page 1 / ${totalPages.intValue}..."
    val result = searchOcrInsidePdf(
        totalPages = totalPages.intValue,
        keyword = keyword,
        renderPage = renderPageForExport,
        onProgress = { page, total ->
            busyText.value = "Searching page $page / $total..."
        }
    )
    isBusy.value = false
    infoTitle.value = result.title
    infoMessage.value = result.message
    showInfoDialog.value = true
}
