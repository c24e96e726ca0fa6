/*
 * Renders the current page and saves it as a JPEG, then shows the result's title and message in
 * the info dialog; unlike the other tasks it never sets the busy flag.
 */
package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun saveCurrentPageTask(
    context: Context,
    renderPageForExport: (Int) -> Bitmap?,
    pdfName: () -> String,
    currentPage: MutableIntState,
    infoTitle: MutableState<String>,
    infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    // The bitmap may be null and is handed to the save call unchanged.
    val bitmap = renderPageForExport(currentPage.intValue)
    val result = saveCurrentPageAsJpeg(
        context = context,
        bitmap = bitmap,
        pageIndex = currentPage.intValue,
        pdfFileName = pdfName()
    )
    infoTitle.value = result.title
    infoMessage.value = result.message
    showInfoDialog.value = true
}
