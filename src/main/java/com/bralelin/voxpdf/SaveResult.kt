package com.bralelin.voxpdf

/**
 * Outcome of a save, export or OCR task, shown as the info dialog's title and message.
 */
data class SaveResult(val title: String, val message: String)
