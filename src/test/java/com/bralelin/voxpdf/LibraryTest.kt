/*
 * Drives recent files, bookmarks and page notes through the app's dialogs, then checks the stored
 * values with the load functions. PDFs come from makePdf and open through the picker. Notes are
 * written by a private helper that types into the note dialog and saves.
 */
package com.bralelin.voxpdf

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.swipeLeft
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : VoxPdfTestBase() {
    /**
     * onNode fails unless exactly one editable field exists, and the replacement overwrites any
     * note already shown.
     */
    private fun note(text: String) {
        tool("Note This Page")
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun recentFilesOpenReopenAndClear() {
        open(makePdf("a.pdf", "A1", "A2"))
        nextPage()
        tool("Open PDF")
        pick(makePdf("b.pdf", "B1"))
        tool("Recent Files")
        // The substring match also catches longer texts that mention .pdf, so the next line keeps
        // only the five-character names; b.pdf leads because it was opened last.
        val rows = compose.onAllNodesWithText(".pdf", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("b.pdf", "a.pdf"), rows.filter { it.length == 5 })
        // Opening from the name starts at page 1, although page 2 was showing when a.pdf was left.
        compose.onNodeWithText("a.pdf").performClick()
        header("a.pdf  |  Page 1 / 2")
        nextPage()
        tool("Open PDF")
        pick(makePdf("b.pdf", "B1"))
        tool("Recent Files")
        // Page 2 is the a.pdf row's button: its saved zero-based page is 1, while the b.pdf row
        // reads Page 1.
        compose.onNodeWithText("Page 2").performClick()
        header("a.pdf  |  Page 2 / 2")
        tool("Recent Files")
        compose.onNodeWithText("Clear").performClick()
        assertTrue(loadRecentPdfs(compose.activity).isEmpty())
        tool("Recent Files")
        compose.onNodeWithText("No recent PDF yet.").assertIsDisplayed()
    }

    @Test
    fun bookmarksSaveListShowAndClear() {
        openThree()
        tool("View Bookmarks")
        compose.onNodeWithText("No bookmarks for this PDF yet.").assertIsDisplayed()
        compose.onNodeWithText("Close").performClick()
        nextPage()
        nextPage()
        tool("Bookmark This Page")
        // Page 3 was reached by two swipes; the dialog's lines are joined with newlines.
        assertEquals("PDF:\nthree.pdf\n\nPage:\n3", textOf("PDF:"))
        compose.onNodeWithText("OK").performClick()
        jumpTo(1)
        tool("Bookmark This Page")
        compose.onNodeWithText("OK").performClick()
        tool("View Bookmarks")
        // Sorted ascending, though page 3 was bookmarked first.
        assertEquals(listOf(1, 3), loadBookmarks(compose.activity, "three.pdf"))
        compose.onNodeWithText("Page 3").performClick()
        header("three.pdf  |  Page 3 / 3")
        tool("View Bookmarks")
        compose.onNodeWithText("Clear").performClick()
        tool("View Bookmarks")
        compose.onNodeWithText("No bookmarks for this PDF yet.").assertIsDisplayed()
    }

    @Test
    fun pageNoteSavesDeletesAndGoesBack() {
        openThree()
        // Surrounding spaces are stripped, as the field shows first note when reopened.
        note("  first note ")
        compose.onNodeWithText("Page Note Saved").assertIsDisplayed()
        assertEquals("PDF:\nthree.pdf\n\nPage:\n1\n\nNote saved successfully.", textOf("Note saved"))
        compose.onNodeWithText("OK").performClick()
        tool("Note This Page")
        compose.onNode(hasSetTextAction()).assertTextEquals("Page note", "first note")
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Note for Page 1").assertDoesNotExist()
        tool("Note This Page")
        compose.onNodeWithText("Delete").performClick()
        assertEquals("", loadPageNote(compose.activity, "three.pdf", 1))
        note("again")
        compose.onNodeWithText("OK").performClick()
        // A blank entry deletes the saved note again instead of storing spaces.
        note("   ")
        assertEquals("", loadPageNote(compose.activity, "three.pdf", 1))
    }

    @Test
    fun pageNotesListShowExportAndClear() {
        openThree()
        nextPage()
        nextPage()
        note("third page note")
        compose.onNodeWithText("OK").performClick()
        jumpTo(1)
        note("first page note")
        compose.onNodeWithText("OK").performClick()
        tool("Page Notes")
        // Keeps the labels that are present, so a failure names the missing page row.
        assertEquals(listOf("Page 1", "Page 3"), listOf("Page 1", "Page 3").filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithText("third page note").performClick()
        header("three.pdf  |  Page 3 / 3")
        tool("Page Notes")
        compose.onNodeWithText("Copy All Page Notes To File").performClick()
        waitFor("Notes Export Complete")
        // The export name is the base name, then _Notes_, an eight-digit date and a six-digit
        // time.
        val name = Regex("File:\n(three_Notes_\\d{8}_\\d{6}\\.txt)").find(textOf("File:"))!!.groupValues[1]
        val export = saved(name).readText()
        // Notes are exported in page order, though page 3 was noted first.
        assertTrue(export.indexOf("PAGE 1\n") < export.indexOf("PAGE 3\n"))
        assertTrue(export.contains("first page note") && export.contains("third page note"))
        compose.onNodeWithText("OK").performClick()
        tool("Page Notes")
        compose.onNodeWithText("Clear All Page Notes").performClick()
        tool("Page Notes")
        compose.onNodeWithText("No notes for this PDF yet.").assertIsDisplayed()
        // With no notes left, export ends in a message rather than a completed export.
        compose.onNodeWithText("Copy All Page Notes To File").performClick()
        waitFor("No notes available")
        assertEquals("No notes available for this PDF.", textOf("No notes available"))
    }
}
