package com.bralelin.voxpdf

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

@Composable
private fun LazyItemScope.PageNoteItem(index: Int, items: List<Any>, renderPage: (Int) -> Bitmap?, context: Context, totalPages: MutableIntState, currentPage: MutableIntState, bitmap: MutableState<Bitmap?>, ocrText: MutableState<String>, zoom: MutableFloatState, offset: MutableState<Offset>, showNotesListDialog: MutableState<Boolean>) {
    // The element at index must be a PageNote, or the cast throws. A click passes all page and
    // view state to noteClick unchanged.
    val note = items[index] as PageNote; TextButton(onClick = { noteClick(note, renderPage, context, totalPages, currentPage, bitmap, ocrText, zoom, offset, showNotesListDialog) }, modifier = Modifier.fillMaxWidth()) { NoteLabel(note) }
}
