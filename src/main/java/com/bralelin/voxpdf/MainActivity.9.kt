package com.bralelin.voxpdf

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

suspend fun runOcrOnBitmap(bitmap: Bitmap?): String {
    return withContext(Dispatchers.Default) {
        // A null bitmap yields an empty string, not an error, so callers can treat it like a blank
        // page.
        if (bitmap == null) return@withContext ""

        try {
            val recognizer = TextRecognition.getClient(
                TextRecognizerOptions.DEFAULT_OPTIONS
            )

            // A rotation of 0 means the bitmap must already be upright.
            val image = InputImage.fromBitmap(bitmap, 0)
            val result = recognizer.process(image).await()

            result.text
        } catch (e: Exception) {
            "OCR failed: ${e.message}"
        }
    }
}

suspend fun saveOcrTextAsTxt(
    context: Context,
    text: String,
    pdfFileName: String,
    pageIndex: Int
): SaveResult {
    return withContext(Dispatchers.IO) {
        val cleanBaseName = cleanBaseName(pdfFileName)
        // The page number is one-based and padded to three digits, so pageIndex 4 gives "005";
        // page 1000 and above gets four digits.
        val fileName =
            "${cleanBaseName}_Page_${String.format("%03d", pageIndex + 1)}_OCR_${timeStamp()}.txt"

        val relativePath = Environment.DIRECTORY_DOCUMENTS + "/VoxPDF"

        try {
            // Below Android 10 the file is written straight into the public Documents folder; from
            // 10 on it goes through MediaStore with a relative path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    ),
                    "VoxPDF"
                )

                if (!directory.exists()) directory.mkdirs()

                val file = File(directory, fileName)
                file.writeText(text, Charsets.UTF_8)
            } else {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath)
                }

                val uri = context.contentResolver.insert(
                    MediaStore.Files.getContentUri("external"),
                    contentValues
                ) ?: throw Exception("Unable to create text file.")

                // A null stream counts as failure; use closes the stream after writing.
                context.contentResolver.openOutputStream(uri)?.use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                } ?: throw Exception("Unable to open output stream.")
            }

            SaveResult(
                title = "OCR TXT Saved Successfully",
                message = "File:\n$fileName\n\nLocation:\nDocuments/VoxPDF/"
            )
        } catch (e: Exception) {
            SaveResult(
                title = "TXT Save Failed",
                message = e.message ?: "Unknown error."
            )
        }
    }
}

suspend fun ocrEntirePdfToTxt(
    context: Context,
    totalPages: Int,
    pdfFileName: String,
    renderPage: (Int) -> Bitmap?,
    onProgress: suspend (current: Int, total: Int) -> Unit
): SaveResult {
    return withContext(Dispatchers.IO) {
        val cleanBaseName = cleanBaseName(pdfFileName)
        val fileName = "${cleanBaseName}_FULL_OCR_${timeStamp()}.txt"
        val relativePath = Environment.DIRECTORY_DOCUMENTS + "/VoxPDF"

        val allText = StringBuilder()

        try {
            // With totalPages zero or less the loop is skipped and an empty file is still saved.
            for (pageIndex in 0 until totalPages) {
                // Progress is reported on the main thread before each page is rendered, with a
                // zero-based index, so three pages report (0,3), (1,3), (2,3) and never (3,3).
                withContext(Dispatchers.Main) {
                    onProgress(pageIndex, totalPages)
                }

                val bitmap = renderPage(pageIndex)
                val rawText = runOcrOnBitmap(bitmap)
                // A null bitmap yields "" and gets this placeholder, but an OCR error string is
                // not blank, so it is written as that page's text.
                val cleanText = rawText.ifBlank { "No readable text found." }

                allText.append("========================================\n")
                allText.append("PAGE ${pageIndex + 1}\n")
                allText.append("========================================\n\n")
                allText.append(cleanText)
                allText.append("\n\n")
            }

            // Nothing is written until every page is done, so an exception on any page discards
            // the whole run.
            val finalText = allText.toString()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    ),
                    "VoxPDF"
                )

                if (!directory.exists()) directory.mkdirs()

                val file = File(directory, fileName)
                file.writeText(finalText, Charsets.UTF_8)
            } else {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.Files.FileColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativePath)
                }

                val uri = context.contentResolver.insert(
                    MediaStore.Files.getContentUri("external"),
                    contentValues
                ) ?: throw Exception("Unable to create OCR text file.")

                context.contentResolver.openOutputStream(uri)?.use {
                    it.write(finalText.toByteArray(Charsets.UTF_8))
                } ?: throw Exception("Unable to open output stream.")
            }

            SaveResult(
                title = "Full OCR Complete",
                message =
                    "PDF:\n$pdfFileName\n\n" +
                    "Pages Scanned:\n$totalPages\n\n" +
                    "File:\n$fileName\n\n" +
                    "Location:\nDocuments/VoxPDF/"
            )
        } catch (e: Exception) {
            SaveResult(
                title = "Full OCR Failed",
                message = e.message ?: "Unknown error."
            )
        }
    }
}
