/*
 * Runs the JPEG export and OCR tools on a PDF whose pages carry known words. It then reads saved
 * files back through the media provider and checks the clipboard, share intents and toasts with
 * Robolectric shadows. OCR goes through the ML Kit stubs and tesseract, so whole-PDF tasks get
 * 60-second waits. The last test calls the save and OCR functions directly with null input.
 */
package com.bralelin.voxpdf

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class OcrExportTest : VoxPdfTestBase() {
    /**
     * The images collection, passed to saved in place of its default files collection.
     */
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private fun openFruit() = open(makePdf("fruit.pdf", "APPLE ORANGE", "BANANA", "GREEN APPLE"))

    /**
     * hasClickAction keeps the match to the button when another node also reads Search.
     */
    private val search get() = compose.onNode(hasText("Search") and hasClickAction())

    /**
     * Throws if the pattern is absent, failing the test.
     */
    private fun fileIn(message: String, pattern: String) = Regex(pattern).find(message)!!.value

    @Test
    fun saveCurrentPageWritesItsJpeg() {
        openFruit()
        nextPage()
        tool("Save Current Page as JPEG")
        waitFor("JPEG Saved Successfully")
        // The page is one-based and padded to three digits, 002 for the second page.
        val name = fileIn(textOf("File:"), "fruit_Page_002_\\d{8}_\\d{6}\\.jpg")
        val file = saved(name, images)
        assertTrue(file.path.contains("Pictures/VoxPDF/"))
        // A letter page is 612 points wide, so this width means three pixels a point.
        assertEquals(612 * 3, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun exportAllPagesWritesOneJpegAPage() {
        openFruit()
        // Skipping waitForIdle lets the test see the Exporting text before the export ends.
        tool("Export All Pages as JPEG", idle = false)
        waitFor("Exporting")
        waitFor("Export Complete")
        val message = textOf("Pages Exported:")
        val folder = fileIn(message, "fruit_\\d{8}_\\d{6}")
        // Each export gets its own folder named from the base name, date and time, with files
        // numbered from Page_001.
        assertTrue(message.contains("Pages Exported:\n3\n\nFolder:\nPictures/VoxPDF/$folder/\n\nFirst File:\nPage_001.jpg\n\nLast File:\nPage_003.jpg"))
        for (page in listOf("Page_001.jpg", "Page_002.jpg", "Page_003.jpg")) {
            val file = saved(page, images)
            assertTrue(file.path.contains("Pictures/VoxPDF/$folder/"))
            assertEquals(612 * 3, BitmapFactory.decodeFile(file.path).width)
        }
    }

    @Test
    fun ocrCurrentPageReadsCopiesSharesAndSaves() {
        openFruit()
        tool("OCR Current Page", idle = false)
        waitFor("Please wait...")
        waitFor("OCR Text")
        // The OCR dialog text; the clipboard, the shared text and the saved file must all equal
        // it.
        val text = textOf("APPLE")
        assertTrue(text.contains("APPLE ORANGE"))
        compose.onNodeWithText("Copy").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("OCR text copied", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Share").performClick()
        @Suppress("DEPRECATION")
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithText("Save").performClick()
        waitFor("OCR TXT Saved Successfully")
        val name = fileIn(textOf("File:"), "fruit_Page_001_OCR_\\d{8}_\\d{6}\\.txt")
        assertEquals(text, saved(name).readText())
        compose.onNodeWithText("OK").performClick()
        tool("OCR Current Page")
        waitFor("OCR Text")
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("OCR Text").assertDoesNotExist()
    }

    @Test
    fun ocrOfAPageWithoutWordsSaysSoAndRunOcrReadsTheShownPage() {
        open(makePdf("blank.pdf", "", "KIWI"))
        tool("OCR Current Page")
        waitFor("OCR Text")
        compose.onNodeWithText("No readable text found.").assertIsDisplayed()
        // The direct call takes a zero-based page: 1 is the KIWI page, 0 the empty one.
        assertTrue(runBlocking { runOcrForCurrentPageValue(compose.activity, "blank.pdf", 1) }.contains("KIWI"))
        // An empty page returns the dialog's message, not an empty string.
        assertEquals("No readable text found.", runBlocking { runOcrForCurrentPageValue(compose.activity, "blank.pdf", 0) })
    }

    @Test
    fun ocrEntirePdfWritesEveryPageUnderItsHeader() {
        openFruit()
        tool("OCR Entire PDF")
        waitFor("Full OCR Complete", 60_000)
        val name = fileIn(textOf("File:"), "fruit_FULL_OCR_\\d{8}_\\d{6}\\.txt")
        val text = saved(name).readText()
        // Header positions must rise with page number, and each page's words must fall between its
        // header and the next.
        val pages = listOf("PAGE 1\n", "PAGE 2\n", "PAGE 3\n").map(text::indexOf)
        assertEquals(pages.sorted(), pages)
        assertTrue(text.indexOf("APPLE ORANGE") in pages[0]..pages[1])
        assertTrue(text.indexOf("BANANA") in pages[1]..pages[2])
        assertTrue(text.indexOf("GREEN APPLE") > pages[2])
    }

    @Test
    fun searchOcrTextListsThePagesThatHoldTheKeyword() {
        openFruit()
        tool("Search OCR Text")
        // Spaces alone count as no keyword, so Search only shows a toast.
        compose.onNode(hasSetTextAction()).performTextReplacement("  ")
        search.performClick()
        assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast())
        // Surrounding spaces are trimmed and case is ignored: apple matches APPLE on pages 1 and
        // 3.
        compose.onNode(hasSetTextAction()).performTextReplacement(" apple ")
        search.performClick()
        waitFor("Search Complete", 60_000)
        assertTrue(textOf("Keyword:").contains("Found On Page:\n1, 3\n"))
        compose.onNodeWithText("OK").performClick()
        tool("Search OCR Text")
        compose.onNode(hasSetTextAction()).performTextReplacement("kiwi")
        search.performClick()
        waitFor("Search Complete", 60_000)
        assertTrue(textOf("Keyword:").contains("Result:\nNot found in this PDF."))
    }

    @Test
    fun missingPagesGiveTheirFailureResults() {
        assertEquals(SaveResult("JPEG Save Failed", "No page image available."),
            runBlocking { saveCurrentPageAsJpeg(compose.activity, null, 0, "x.pdf") })
        // OCR of a null bitmap yields an empty string.
        assertEquals("", runBlocking { runOcrOnBitmap(null) })
    }
}
