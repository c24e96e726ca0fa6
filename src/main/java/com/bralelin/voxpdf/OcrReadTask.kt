/*
 * Runs OCR on the bitmap held in bitmapState behind a busy overlay, then opens the OCR dialog.
 */
package com.bralelin.voxpdf

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal suspend fun ocrReadTask(
    isBusy: MutableState<Boolean>,
    busyText: MutableState<String>,
    bitmapState: MutableState<Bitmap?>,
    ocrText: MutableState<String>,
    showOcrDialog: MutableState<Boolean>
) {
    isBusy.value = true
    busyText.value = "Reading OCR..."
    val bitmap = bitmapState.value
    val text = runOcrOnBitmap(bitmap)
    isBusy.value = false
    // Blank or whitespace-only output becomes a fixed message, so the dialog never opens empty.
    ocrText.value = if (text.isBlank()) "No readable text found." else text
    showOcrDialog.value = true
}
