package com.bralelin.voxpdf

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun loadRecentPdfs(context: Context): List<RecentPdf> {
    val raw = recentPrefs(context).getString("items", "") ?: ""
    if (raw.isBlank()) return emptyList()

    // Entries are separated by "|||", fields within an entry by ";;".
    return raw.split("|||").mapNotNull { item ->
        val parts = item.split(";;")
        // Entries with fewer than three fields are dropped, and any extra fields are ignored.
        if (parts.size < 3) null else RecentPdf(parts[0], parts[1], parts[2])
    }
}

fun clearRecentPdfs(context: Context) {
    recentPrefs(context).edit().clear().apply()
}

/**
 * Only the last extension is dropped. "My Report (v2).pdf" becomes "My_Report__v2_", and ".pdf"
 * becomes blank and falls back to "Document".
 */
fun cleanBaseName(fileName: String): String {
    return fileName
        .substringBeforeLast(".")
        .replace(Regex("[^A-Za-z0-9_ -]"), "_")
        .replace(" ", "_")
        .ifBlank { "Document" }
}

fun timeStamp(): String {
    return SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        .format(Date())
}

suspend fun saveCurrentPageAsJpeg(
    context: Context,
    bitmap: Bitmap?,
    pageIndex: Int,
    pdfFileName: String
): SaveResult = withContext(Dispatchers.IO) {
    if (bitmap == null) {
        return@withContext SaveResult(
            "JPEG Save Failed",
            "No page image available."
        )
    }

    val baseName = cleanBaseName(pdfFileName)
    // pageIndex 0 gives "001". Pages above 999 get four digits, so name order stops matching page
    // order.
    val pageNumber = "%03d".format(pageIndex + 1)
    val fileName = "${baseName}_Page_${pageNumber}_${timeStamp()}.jpg"

    val relativePath = Environment.DIRECTORY_PICTURES + "/VoxPDF"

    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }

            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            ) ?: throw Exception("Unable to create media file.")

            // The throw fires only when no stream is returned. The compress result passes through
            // use as a non-null Boolean.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            } ?: throw Exception("Unable to open output stream.")
        } else {
            val picturesDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "VoxPDF"
            )

            // A failed mkdirs is not checked here. It surfaces as an exception from
            // FileOutputStream, which the catch reports.
            if (!picturesDir.exists()) picturesDir.mkdirs()

            val outFile = File(picturesDir, fileName)

            FileOutputStream(outFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
        }

        SaveResult(
            "JPEG Saved Successfully",
            "File:\n$fileName\n\nLocation:\nPictures/VoxPDF/"
        )
    } catch (e: Exception) {
        SaveResult(
            "JPEG Save Failed",
            e.message ?: "Unknown error."
        )
    }
}

suspend fun exportAllPagesAsJpeg(
    context: Context,
    totalPages: Int,
    pdfFileName: String,
    renderPage: (Int) -> Bitmap?,
    onProgress: suspend (Int, Int) -> Unit
): SaveResult = withContext(Dispatchers.IO) {
    val baseName = cleanBaseName(pdfFileName)
    // The timestamp gives each export its own folder, so repeated exports of one PDF never mix
    // pages.
    val folderName = "${baseName}_${timeStamp()}"
    val relativePath = Environment.DIRECTORY_PICTURES + "/VoxPDF/$folderName"

    var exportedCount = 0
    var firstFile = ""
    var lastFile = ""

    // Any exception stops the remaining pages. Files already written stay in the folder, and the
    // result carries only the error message.
    return@withContext try {
        for (pageIndex in 0 until totalPages) {
            // Progress is reported on the main thread before each page renders, with a zero-based
            // index. Page 0 of 10 reports (0, 10).
            withContext(Dispatchers.Main) {
                onProgress(pageIndex, totalPages)
            }

            // A page whose render returns null is skipped. It is not counted and never becomes the
            // first or last file, so the summary lists only pages actually written.
            val bitmap = renderPage(pageIndex) ?: continue
            val pageName = "Page_${"%03d".format(pageIndex + 1)}.jpg"

            if (firstFile.isBlank()) firstFile = pageName
            lastFile = pageName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, pageName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                }

                val uri = context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                ) ?: throw Exception("Unable to create image file.")

                context.contentResolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                } ?: throw Exception("Unable to open output stream.")
            } else {
                val picturesDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "VoxPDF/$folderName"
                )

                if (!picturesDir.exists()) picturesDir.mkdirs()

                val outFile = File(picturesDir, pageName)

                FileOutputStream(outFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
            }

            exportedCount++
        }

        SaveResult(
            "Export Complete",
            "PDF:\n$pdfFileName\n\n" +
                    "Pages Exported:\n$exportedCount\n\n" +
                    "Folder:\nPictures/VoxPDF/$folderName/\n\n" +
                    "First File:\n$firstFile\n\n" +
                    "Last File:\n$lastFile"
        )
    } catch (e: Exception) {
        SaveResult(
            "Export Failed",
            e.message ?: "Unknown error."
        )
    }
}
