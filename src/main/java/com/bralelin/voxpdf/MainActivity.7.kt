package com.bralelin.voxpdf

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun notesPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences("voxpdf_page_notes", Context.MODE_PRIVATE)
}

/**
 * The trailing "_page_" lets one prefix match every page key of a PDF in loadAllPageNotes and
 * clearAllPageNotes.
 */
fun notesPrefix(pdfFileName: String): String {
    return "note_${cleanBaseName(pdfFileName)}_page_"
}

fun noteKey(pdfFileName: String, pageNumber: Int): String {
    return "${notesPrefix(pdfFileName)}$pageNumber"
}

fun savePageNote(
    context: Context,
    pdfFileName: String,
    pageNumber: Int,
    note: String
) {

    val prefs = notesPrefs(context)

    val key = noteKey(pdfFileName, pageNumber)

    val cleanNote = note.trim()

    // A note that is empty after trimming deletes the key, so no blank notes are stored.
    if (cleanNote.isBlank()) {

        prefs.edit()
            .remove(key)
            .apply()

    } else {

        prefs.edit()
            .putString(key, cleanNote)
            .apply()
    }
}

fun loadPageNote(
    context: Context,
    pdfFileName: String,
    pageNumber: Int
): String {

    // An absent note comes back as an empty string, never null.
    return notesPrefs(context)
        .getString(
            noteKey(pdfFileName, pageNumber),
            ""
        )
        .orEmpty()
}

fun deletePageNote(
    context: Context,
    pdfFileName: String,
    pageNumber: Int
) {

    notesPrefs(context)
        .edit()
        .remove(noteKey(pdfFileName, pageNumber))
        .apply()
}

fun loadAllPageNotes(
    context: Context,
    pdfFileName: String
): List<PageNote> {

    val prefs = notesPrefs(context)
    val prefix = notesPrefix(pdfFileName)

    return prefs.all
        .mapNotNull { entry ->

            val key = entry.key
            // Only String values count as notes; anything else stored in this file is ignored.
            val value = entry.value as? String ?: return@mapNotNull null

            if (!key.startsWith(prefix)) {
                return@mapNotNull null
            }

            // The text after the prefix must parse as an Int. For a prefix P, key P + "12" gives
            // page 12; any other suffix is skipped.
            val page = key
                .removePrefix(prefix)
                .toIntOrNull()
                ?: return@mapNotNull null

            val note = value

            if (note.isBlank()) {
                return@mapNotNull null
            }

            PageNote(
                page = page,
                note = note
            )
        }
        .sortedBy { it.page }
}

fun clearAllPageNotes(
    context: Context,
    pdfFileName: String
) {

    val prefs = notesPrefs(context)
    val prefix = notesPrefix(pdfFileName)

    // All matching keys are removed through one editor and applied together.
    val editor = prefs.edit()

    prefs.all.keys
        .filter { it.startsWith(prefix) }
        .forEach { editor.remove(it) }

    editor.apply()
}

suspend fun exportAllPageNotes(
    context: Context,
    pdfFileName: String
): SaveResult = withContext(Dispatchers.IO) {

    val notes = loadAllPageNotes(
        context = context,
        pdfFileName = pdfFileName
    )

    // With no notes, no file is created and only a message is returned.
    if (notes.isEmpty()) {

        return@withContext SaveResult(
            "Export Notes",
            "No notes available for this PDF."
        )
    }

    val fileName =
        "${cleanBaseName(pdfFileName)}_Notes_${timeStamp()}.txt"

    val subFolder = "VoxPDF"

    val relativePath =
        "${Environment.DIRECTORY_DOCUMENTS}/$subFolder"

    val createdAt = SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss",
        Locale.getDefault()
    ).format(Date())

    val output = buildString {

        appendLine("================================")
        appendLine("VOXPDF NOTES EXPORT")
        appendLine("================================")
        appendLine()

        appendLine("PDF:")
        appendLine(pdfFileName)
        appendLine()

        appendLine("Created:")
        appendLine(createdAt)
        appendLine()

        notes.forEach { item ->

            appendLine("================================")
            appendLine("PAGE ${item.page}")
            appendLine("================================")
            appendLine()

            appendLine(item.note)
            appendLine()
        }

        appendLine("================================")
        appendLine("Created by Alex Sample and Jordan Doe")
        appendLine("Ownership Claimed: Sample Works Studio")
        appendLine("visit vendor.example")
        appendLine("================================")
    }

    try {

        // Below Android 10 the file is written straight into the public Documents folder; from
        // Android 10 on, it goes through MediaStore with RELATIVE_PATH.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            val baseDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS
            )

            val targetDir = File(
                baseDir,
                subFolder
            )

            // mkdirs creates both the Documents folder and the subfolder when either is missing.
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            val file = File(
                targetDir,
                fileName
            )

            file.writeText(
                text = output,
                charset = Charsets.UTF_8
            )

        } else {

            val resolver = context.contentResolver

            val values = ContentValues().apply {

                put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    fileName
                )

                put(
                    MediaStore.MediaColumns.MIME_TYPE,
                    "text/plain"
                )

                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    relativePath
                )
            }

            // A null insert or a null stream is turned into an exception, so the catch below
            // reports it as a failed export.
            val uri = resolver.insert(
                MediaStore.Files.getContentUri("external"),
                values
            ) ?: throw Exception("Unable to create notes file.")

            resolver.openOutputStream(uri)?.use { stream ->

                stream.write(
                    output.toByteArray(Charsets.UTF_8)
                )

            } ?: throw Exception("Unable to open output stream.")
        }

        SaveResult(
            title = "Notes Export Complete",
            message =
                "File:\n$fileName\n\n" +
                        "Location:\nDocuments/VoxPDF/"
        )

    } catch (e: Exception) {

        // An exception without a message still yields readable text.
        SaveResult(
            title = "Notes Export Failed",
            message = e.message ?: "Unknown error."
        )
    }
}
/**
 * Each PDF keeps a single entry in this store, a comma-separated list of page numbers.
 */
fun bookmarkPrefs(
    context: Context
) = context.getSharedPreferences(
    "voxpdf_bookmarks",
    Context.MODE_PRIVATE
)

fun bookmarkKey(
    pdfFileName: String
) = "bookmark_${cleanBaseName(pdfFileName)}"

fun saveBookmark(
    context: Context,
    pdfFileName: String,
    pageNumber: Int
) {

    val prefs = bookmarkPrefs(context)

    val key = bookmarkKey(pdfFileName)

    val current = loadBookmarks(
        context,
        pdfFileName
    ).toMutableSet()

    // A duplicate page is absorbed by the set, so saving the same page twice changes nothing.
    current.add(pageNumber)

    // Sorting happens before the cap, so the 100 lowest pages are kept. With pages 1..100 already
    // saved, adding 150 stores nothing new.
    val value = current
        .sorted()
        .take(100)
        .joinToString(",")

    prefs.edit()
        .putString(key, value)
        .apply()
}

fun loadBookmarks(
    context: Context,
    pdfFileName: String
): List<Int> {

    val prefs = bookmarkPrefs(context)

    val raw = prefs.getString(
        bookmarkKey(pdfFileName),
        ""
    ).orEmpty()

    if (raw.isBlank()) {

        return emptyList()
    }

    // Entries that don't parse as integers are dropped, and the result is deduplicated and
    // ascending.
    return raw
        .split(",")
        .mapNotNull {

            it.toIntOrNull()
        }
        .distinct()
        .sorted()
}

fun clearBookmarks(
    context: Context,
    pdfFileName: String
) {

    bookmarkPrefs(context)
        .edit()
        .remove(bookmarkKey(pdfFileName))
        .apply()
}

fun recentPrefs(
    context: Context
) = context.getSharedPreferences(
    "voxpdf_recent_files",
    Context.MODE_PRIVATE
)

fun saveRecentPdf(
    context: Context,
    name: String,
    uri: Uri
) {

    val prefs = recentPrefs(context)

    val date = SimpleDateFormat(
        "yyyy-MM-dd HH:mm",
        Locale.getDefault()
    ).format(Date())

    val current =
        loadRecentPdfs(context).toMutableList()

    // Dropping any earlier entry with the same URI moves a reopened file to the front instead of
    // listing it twice.
    current.removeAll {
        it.uri == uri.toString()
    }

    current.add(
        0,
        RecentPdf(
            name = name,
            uri = uri.toString(),
            date = date
        )
    )

    // Only the 10 newest entries are kept, newest first.
    val final = current.take(10)

    // Entries are joined with "|||" and fields with ";;", so "|" inside values is replaced.
    val stored = final.joinToString("|||") { item ->

        item.name.replace("|", "_") +
                ";;" +
                item.uri.replace("|", "_") +
                ";;" +
                item.date.replace("|", "_")
    }

    prefs.edit()
        .putString("items", stored)
        .apply()
}

@Composable
fun VoxMenuItem(
    title: String,
    onClick: () -> Unit
) {

    // The fixed 36dp height and zero vertical padding keep menu rows compact.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp),
        contentPadding = PaddingValues(
            horizontal = 4.dp,
            vertical = 0.dp
        )
    ) {

        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF1E3A8A),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
