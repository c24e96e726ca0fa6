/*
 * Runs OCR of the whole PDF through ocrEntirePdfToTxt behind a busy indicator, then shows the
 * returned title and message in an info dialog.
 */
package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun ocrEntirePdf(context: Context, pdfName: () -> String, renderPageForExport: (Int) -> Bitmap?, isBusy: MutableState<Boolean>, busyText: MutableState<String>, totalPages: MutableIntState, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>) {
    // The progress callback rewrites busyText with its counts: 3 and 10 gives "OCR entire PDF 3 /
    // 10...".
    isBusy.value = true; busyText.value = "OCR entire PDF..."; val result = ocrEntirePdfToTxt(context, totalPages.intValue, pdfName(), renderPageForExport, { current, total -> busyText.value = "OCR entire PDF ${current} / ${total}..." }); isBusy.value = false; infoTitle.value = result.title; infoMessage.value = result.message; showInfoDialog.value = true
}
