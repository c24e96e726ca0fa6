package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

// Menu items of the tools sheet and their click handling, which start export, OCR
// and search work.


fun hideToolsDialog(dialog: MutableState<Boolean>) { dialog.value = false }

@Composable fun LazyItemScope.saveCurrentPageItem(
    scope: CoroutineScope, context: Context, renderPageForExport: (Int) -> Bitmap?,
    pdfName: () -> String, showToolsDialog: MutableState<Boolean>, currentPage: MutableIntState,
    infoTitle: MutableState<String>, infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    VoxMenuItem("🖼 Save Current Page as JPEG") {
        hideToolsDialog(showToolsDialog)
        scope.launch {
            val bmp = renderPageForExport(currentPage.intValue)
            val res = if (bmp != null) saveBitmap(context, bmp, pdfName(), currentPage.intValue)
                     else VoxOperationResult(false, "Failed to render current page.")
            // Recycling happens after saving, and only the message string is kept, so the dialog
            // never touches the recycled bitmap.
            bmp?.recycle()
            withContext(Dispatchers.Main) {
                infoTitle.value = "Save Current Page"; infoMessage.value = res.message; showInfoDialog.value = true
            }
        }
    }
}

@Composable fun LazyItemScope.exportAllPagesItem(
    scope: CoroutineScope, context: Context, pdfName: () -> String,
    renderPageForExport: (Int) -> Bitmap?, showToolsDialog: MutableState<Boolean>,
    isBusy: MutableState<Boolean>, busyText: MutableState<String>, totalPages: MutableIntState,
    infoTitle: MutableState<String>, infoMessage: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    VoxMenuItem("🗂 Export All Pages as JPEG") {
        hideToolsDialog(showToolsDialog)
        scope.launch {
            setBusy(isBusy, busyText, true, "Exporting pages...")
            var success = 0; var failed = 0
            // A negative page count is clamped to zero, so the loop is skipped and the dialog
            // reads "Exported 0 pages. Failed: 0".
            for (i in 0 until max(totalPages.intValue, 0)) {
                val bmp = renderPageForExport(i)
                // A page that fails to render counts as failed. The "fail" message is never shown;
                // only the two counts reach the dialog.
                val res = if (bmp != null) saveBitmap(context, bmp, pdfName(), i) else VoxOperationResult(false, "fail")
                if (res.success) success++ else failed++
                bmp?.recycle()
            }
            setBusy(isBusy, busyText, false)
            withContext(Dispatchers.Main) {
                infoTitle.value = "Export Pages"; infoMessage.value = "Exported $success pages. Failed: $failed"; showInfoDialog.value = true
            }
        }
    }
}

@Composable fun LazyItemScope.ocrCurrentPageItem(
    scope: CoroutineScope, showToolsDialog: MutableState<Boolean>, isBusy: MutableState<Boolean>,
    busyText: MutableState<String>, bitmap: MutableState<Bitmap?>,
    ocrText: MutableState<String>, showOcrDialog: MutableState<Boolean>
) {
    VoxMenuItem("🔍 OCR Current Page") {
        hideToolsDialog(showToolsDialog)
        scope.launch {
            setBusy(isBusy, busyText, true, "Recognizing text...")
            // The bitmap is read once here; it is null until the current page has been rendered.
            val target = bitmap.value
            val result = if (target == null) VoxOperationResult(false, "Current page not rendered.") else recognizeText(target)
            setBusy(isBusy, busyText, false)
            withContext(Dispatchers.Main) {
                // Both outcomes open the OCR dialog; on failure it shows the error message in
                // place of recognized text.
                if (result.success) { ocrText.value = result.text; showOcrDialog.value = true }
                else { ocrText.value = result.message; showOcrDialog.value = true }
            }
        }
    }
}

@Composable fun LazyItemScope.ocrEntirePdfItem(
    scope: CoroutineScope, context: Context, pdfName: () -> String,
    renderPageForExport: (Int) -> Bitmap?, showToolsDialog: MutableState<Boolean>,
    isBusy: MutableState<Boolean>, busyText: MutableState<String>,
    totalPages: MutableIntState, infoTitle: MutableState<String>,
    infoMessage: MutableState<String>, showInfoDialog: MutableState<Boolean>
) {
    VoxMenuItem("📖 OCR Entire PDF") {
        hideToolsDialog(showToolsDialog)
        scope.launch {
            setBusy(isBusy, busyText, true, "Building OCR text...")
            // The callback rewrites the busy text for each page, e.g. "OCR Page 3 / 10".
            val result = extractTextFromPdf(context, pdfName(), max(totalPages.intValue, 0)) { cur, total -> setBusy(isBusy, busyText, true, "OCR Page $cur / $total") }
            setBusy(isBusy, busyText, false)
            // The text file is written only when OCR succeeded; on failure the dialog shows the
            // OCR error, not this placeholder.
            val savedName = if (result.success) saveTextFile(context, pdfName(), result.text) else "Skipped because OCR failed."
            withContext(Dispatchers.Main) {
                infoTitle.value = "OCR Entire PDF"; infoMessage.value = (if (result.success) "OCR completed successfully.\nExported file: $savedName" else result.message); showInfoDialog.value = true
            }
        }
    }
}

@Composable fun LazyItemScope.searchOcrItem(
    showToolsDialog: MutableState<Boolean>, searchKeyword: MutableState<String>, showSearchDialog: MutableState<Boolean>
) {
    VoxMenuItem("🔎 Search OCR Text") {
        hideToolsDialog(showToolsDialog)
        // The previous keyword is cleared each time the search dialog opens.
        searchKeyword.value = ""
        showSearchDialog.value = true
    }
}

@Composable fun closeToolsButton(showToolsDialog: MutableState<Boolean>) {
    TextButton({ hideToolsDialog(showToolsDialog) }) { Text("Close", color = Cyan, fontWeight = FontWeight.SemiBold) }
}

fun hideOcrDialog(showOcrDialog: MutableState<Boolean>) { showOcrDialog.value = false }
