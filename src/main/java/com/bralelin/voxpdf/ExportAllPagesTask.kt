/*
 * Exports every page as JPEG files while driving Compose state. It raises the busy flag and
 * rewrites the busy text from each progress callback. It reads the page count and file name once,
 * when the export starts. When the export returns, it clears the flag and shows the result's title
 * and message in the info dialog.
 */
package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun exportAllPagesTask(
    context: Context,
    pdfName: () -> String,
    renderPageForExport: (Int) -> Bitmap?,
    isBusy: MutableState<Boolean>,
    busyText: MutableState<String>,
    totalPages: MutableIntState,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    isBusy.value = true
    busyText.value = "Exporting all pages..."
    val result = exportAllPagesAsJpeg(
        context = context,
        totalPages = totalPages.intValue,
        pdfFileName = pdfName(),
        renderPage = renderPageForExport,
        onProgress = { page, total ->
            busyText.value = "Exporting page $page / $total..."
        }
    )
    isBusy.value = false
    infoTitle.value = result.title
    infoMessage.value = result.message
    showInfoDialog.value = true
}
