package com.bralelin.voxpdf

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PageNoteColumn(
    pdfFileName: String,
    pageNoteText: String,
    pageNoteTextState: MutableState<String>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = pdfFileName,
            style = MaterialTheme.typography.labelSmall,
            color = Color.Gray
        )

        Spacer(modifier = Modifier.height(10.dp))

        // The field shows pageNoteText but writes to pageNoteTextState, so the caller must pass
        // pageNoteTextState.value as pageNoteText or typed characters will not appear.
        OutlinedTextField(
            value = pageNoteText,
            onValueChange = { newText ->
                pageNoteTextState.value = newText
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 140.dp),
            label = { Text("Page note") },
            maxLines = 8
        )
    }
}

@Composable
fun SaveNoteButton(
    context: Context,
    pdfFileName: String,
    currentPage: Int,
    pageNoteText: String,
    showPageNoteDialog: MutableState<Boolean>,
    showInfo: (String, String) -> Unit
) {
    // currentPage is 0-based here, so currentPage 0 is saved and reported as page 1. The dialog is
    // closed before showInfo runs.
    TextButton(
        onClick = {
            // Notes are stored with 1-based page numbers
            savePageNote(
                context = context,
                pdfFileName = pdfFileName,
                pageNumber = currentPage + 1,
                note = pageNoteText
            )

            showPageNoteDialog.value = false

            showInfo(
                "Page Note Saved",
                "PDF:\\n$pdfFileName\\n\\nPage:\\n${currentPage + 1}\\n\\nNote saved successfully."
            )
        }
    ) {
        Text("Save")
    }
}

@Composable
fun NoteActionsRow(
    context: Context,
    pdfFileName: String,
    currentPage: Int,
    pageNoteTextState: MutableState<String>,
    showPageNoteDialog: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Deletes under the same currentPage + 1 that Save stores under, so both address one note.
        // Clearing pageNoteTextState afterwards keeps the field from showing the deleted text.
        TextButton(
            onClick = {
                deletePageNote(
                    context = context,
                    pdfFileName = pdfFileName,
                    pageNumber = currentPage + 1
                )

                pageNoteTextState.value = ""
                showPageNoteDialog.value = false

                Toast.makeText(
                    context,
                    "Page note deleted",
                    Toast.LENGTH_SHORT
                ).show()
            }
        ) {
            Text("Delete")
        }

        // Back only closes the dialog. Any unsaved text stays in pageNoteTextState.
        TextButton(
            onClick = { showPageNoteDialog.value = false }
        ) {
            Text("Back")
        }
    }
}

fun dismissNotesListDialog(showNotesListDialog: MutableState<Boolean>) {
    showNotesListDialog.value = false
}
