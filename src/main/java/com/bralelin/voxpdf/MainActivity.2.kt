package com.bralelin.voxpdf

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun OcrTextPanel(ocrText: MutableState<String>) {
    // Height is capped at 420dp, and longer OCR text scrolls inside the panel.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(ocrText.value)
    }
}

@Composable
private fun CopyOcrButton(context: Context, ocrText: MutableState<String>) {
    TextButton({
        copyTextToClipboard(context, ocrText.value)
        Toast.makeText(context, "OCR text copied", Toast.LENGTH_SHORT).show()
    }) { Text("Copy") }
}

@Composable
private fun ActionRow(
    scope: CoroutineScope,
    context: Context,
    pdfName: () -> String,
    ocrText: MutableState<String>,
    currentPage: MutableIntState,
    showOcrDialog: MutableState<Boolean>,
    infoTitle: MutableState<String>,
    infoMsg: MutableState<String>,
    showInfoDialog: MutableState<Boolean>
) {
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton({
            scope.launch {
                // OCR runs only while the text is blank, so once filled it is reused as is until
                // something clears ocrText. The page index is read at tap time.
                if (ocrText.value.isBlank()) ocrText.value = runOcrForCurrentPageValue(context, pdfName(), currentPage.intValue)
                // Set inside the coroutine, so the dialog opens only after OCR returns, never with
                // the blank text.
                showOcrDialog.value = true
            }
        }) { Text("Run OCR") }

        // Shares whatever ocrText holds, which is empty before OCR has run.
        TextButton({ shareText(context, ocrText.value) }) { Text("Share") }
        TextButton({ showOcrDialog.value = false }) { Text("Close") }
    }
}

@Composable
private fun NoteTitle(currentPage: MutableIntState) {
    // intValue is zero-based; page 0 shows as "Page 1".
    androidx.compose.material3.Text("Note for Page ${currentPage.intValue + 1}")
}

private fun hideNoteDialog(showNoteDialog: MutableState<Boolean>) {
    showNoteDialog.value = false
}
