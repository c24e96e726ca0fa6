package com.bralelin.voxpdf

import androidx.compose.runtime.MutableState

/**
 * Progress callback for OCR over all pages; shows the page being read.
 */
internal suspend fun ocrProgressReporter(
    busyText: MutableState<String>,
    page: Int,
    total: Int
) {
    // Overwrites the shared busy text; the numbers stay shown until replaced.
    busyText.value = "OCR reading page $page / $total..."
}
