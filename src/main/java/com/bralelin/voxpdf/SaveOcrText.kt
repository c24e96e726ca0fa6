/*
 * Passes the OCR text, PDF name and current page index to saveOcrTextAsTxt, then closes the OCR
 * dialog and shows the returned title and message in the info dialog.
 */
package com.bralelin.voxpdf

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun saveOcrText(context: Context, pdfName: () -> String, ocrText: MutableState<String>, currentPage: MutableIntState, showOcrDialog: MutableState<Boolean>, infoTitle: MutableState<String>, infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>) {
    val result = saveOcrTextAsTxt(context, ocrText.value, pdfName(), currentPage.intValue)
    showOcrDialog.value = false; infoTitle.value = result.title; infoMessage.value = result.message; showInfoDialog.value = true
}
