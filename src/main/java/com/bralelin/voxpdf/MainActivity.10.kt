package com.bralelin.voxpdf

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun buildThumbnails(
    totalPages: Int,
    renderThumbnail: (Int) -> Bitmap?,
    onProgress: suspend (current: Int, total: Int) -> Unit
): List<Pair<Int, Bitmap>> = withContext(Dispatchers.IO) {
    val thumbnails = mutableListOf<Pair<Int, Bitmap>>()

    // Thumbnails are only built for the first 60 pages
    val limit = totalPages.coerceAtMost(60)

    // Progress runs on Main before each page with a 0-based index, so the last call is (limit - 1,
    // limit).
    for (i in 0 until limit) {
        withContext(Dispatchers.Main) {
            onProgress(i, limit)
        }

        val bmp = renderThumbnail(i)

        // Null renders are skipped, so the list can have gaps, and each pair keeps its 0-based
        // page index.
        if (bmp != null) {
            thumbnails.add(Pair(i, bmp))
        }
    }

    thumbnails
}

suspend fun searchOcrInsidePdf(
    totalPages: Int,
    keyword: String,
    renderPage: (Int) -> Bitmap,
    onProgress: suspend (current: Int, total: Int) -> Unit
): SaveResult = withContext(Dispatchers.IO) {
    try {
        val foundPages = mutableListOf<Int>()
        val lowerKeyword = keyword.lowercase(Locale.getDefault())

        for (i in 0 until totalPages) {
            withContext(Dispatchers.Main) {
                onProgress(i, totalPages)
            }

            val bitmap = renderPage(i)
            val pageText = runOcrOnBitmap(bitmap)

            // Both sides are lowercased with the same locale so matching ignores case, and an
            // empty keyword matches every page.
            if (pageText.lowercase(Locale.getDefault()).contains(lowerKeyword)) {
                // Stored 1-based for display, so a match on index 0 is listed as page 1.
                foundPages.add(i + 1)
            }
        }

        if (foundPages.isEmpty()) {
            SaveResult(
                "Search Complete",
                "Keyword:\n$keyword\n\nResult:\nNot found in this PDF."
            )
        } else {
            val pageList = foundPages.joinToString(", ")

            SaveResult(
                "Search Complete",
                "Keyword:\n$keyword\n\nFound On Page:\n$pageList\n\nTotal Matches:\n${foundPages.size} page(s)\n\nUse Jump To Page to go directly to any found page."
            )
        }

    } catch (e: Exception) {
        // Any render or OCR failure ends the whole search, and pages matched so far are not
        // returned.
        SaveResult("Search Failed", e.message ?: "Unknown error.")
    }
}
fun copyTextToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("VoxPDF OCR Text", text)
    clipboard.setPrimaryClip(clip)
}

fun sharePdf(context: Context, pdfUri: Uri?, pdfFileName: String) {
    if (pdfUri == null) {
        Toast.makeText(context, "No PDF loaded", Toast.LENGTH_SHORT).show()
        return
    }

    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, pdfUri)
        putExtra(Intent.EXTRA_SUBJECT, pdfFileName)
        // Lets the chosen app read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    try {
        context.startActivity(Intent.createChooser(intent, "Share PDF"))
    } catch (e: Exception) {
        Toast.makeText(context, "No app available to share PDF", Toast.LENGTH_SHORT).show()
    }
}

fun shareText(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "VoxPDF OCR Text")
        putExtra(Intent.EXTRA_TEXT, text)
    }

    context.startActivity(Intent.createChooser(intent, "Share OCR Text"))
}
