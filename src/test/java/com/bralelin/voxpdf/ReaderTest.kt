/*
 * Tests paging, zoom, full screen, sharing, page jumps, the information dialog and the thumbnail
 * grid through gestures on the node described as PDF Page. Zoom is judged two ways: the percentage
 * the information dialog reports, and whole-window pixel captures compared before and after a
 * gesture. Helpers that open a dialog close it again so later gestures reach the page.
 */
package com.bralelin.voxpdf

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ReaderTest : VoxPdfTestBase() {
    /**
     * A getter, so each use looks the node up afresh.
     */
    private val page get() = compose.onNodeWithContentDescription("PDF Page")

    /**
     * Both fingers start 80 pixels apart and end 120 apart, a 1.5 times spread that the zoom test
     * expects to read above 110%.
     */
    private fun pinchOut() = page.performTouchInput {
        pinch(center - Offset(0f, 40f), center - Offset(0f, 60f), center + Offset(0f, 40f), center + Offset(0f, 60f))
    }

    /**
     * Returns the text of the dialog node holding File: and closes it with OK.
     */
    private fun info(): String {
        tool("PDF Information")
        val text = compose.onNodeWithText("File:", substring = true).fetchSemanticsNode().config
            .let { it[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        compose.onNodeWithText("OK").performClick()
        return text
    }

    @Test
    fun swipesTurnPagesWithinTheDocument() {
        openThree()
        // A right swipe on page 1 stays there; further left swipes stop at page 3.
        page.performTouchInput { swipeRight() }
        header("Page 1 / 3")
        page.performTouchInput { swipeLeft() }
        header("Page 2 / 3")
        page.performTouchInput { swipeLeft() }
        page.performTouchInput { swipeLeft() }
        header("Page 3 / 3")
        page.performTouchInput { swipeRight() }
        header("Page 2 / 3")
        // Once zoomed, a left swipe no longer turns the page.
        pinchOut()
        page.performTouchInput { swipeLeft() }
        header("Page 2 / 3")
    }

    /** The pixels that the screen shows. */
    private fun screen(): IntArray {
        val view = (compose.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Rows are copied one after another with the width as stride, so two captures compare
        // element by element.
        return IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
    }

    @Test
    fun pinchZoomAndPanMoveThePageAndDoubleTapResets() {
        openThree()
        val before = screen()
        pinchOut()
        assertTrue(Regex("Zoom:\n(\\d+)%").find(info())!!.groupValues[1].toInt() > 110)
        val zoomed = screen()
        assertFalse(before.contentEquals(zoomed))
        // An 80-pixel downward drag pans the zoomed page and changes the capture.
        page.performTouchInput { swipe(center, center + Offset(0f, 80f)) }
        assertFalse(zoomed.contentEquals(screen()))
        page.performTouchInput { doubleClick() }
        // Double tap must give back the exact first capture, so zoom and pan both return to their
        // start.
        assertTrue(before.contentEquals(screen()))
        assertTrue(info().contains("Zoom:\n100%"))
    }

    @Test
    fun fullScreenAndCloseResetTheReader() {
        // With no PDF open the full-screen button is disabled.
        compose.onNodeWithText("⛶").assertIsNotEnabled()
        val pdf = openThree()
        compose.onNodeWithText("⛶").performClick()
        // Full screen hides the title text, and Exit brings it back.
        compose.onNodeWithText("VoxPDF Reader").assertDoesNotExist()
        compose.onNodeWithText("Exit").performClick()
        compose.onNodeWithText("VoxPDF Reader").assertIsDisplayed()
        page.performTouchInput { swipeLeft() }
        pinchOut()
        // Closing with ✕ after paging and zooming must leave no trace: the reopened file starts on
        // page 1 at 100%.
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Open PDF").assertIsDisplayed()
        compose.onNodeWithText("⛶").assertIsNotEnabled()
        open(pdf)
        header("Page 1 / 3")
        assertTrue(info().contains("Zoom:\n100%"))
    }

    @Test
    fun aboutOpensTheProjectSite() {
        compose.onNodeWithText("About").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the action and the https scheme are checked.
        assertEquals("https", intent.data?.scheme)
    }

    @Test
    fun pdfInformationTellsNamePagesPageAndZoom() {
        openThree()
        page.performTouchInput { swipeLeft() }
        // Only the start is compared, since more text may follow the zoom line.
        assertTrue(info().startsWith("File:\nthree.pdf\n\nPages:\n3\n\nCurrent Page:\n2 / 3\n\nZoom:\n100%"))
    }

    @Test
    fun sharePdfSendsItsUriAndName() {
        val pdf = openThree()
        tool("Share PDF")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("three.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun jumpToPageShowsTheEnteredPage() {
        openThree()
        page.performTouchInput { swipeLeft() }
        tool("Jump To Page")
        // The field starts with the current page, 2 after one swipe.
        compose.onNode(hasSetTextAction()).assertTextContains("2")
        compose.onNode(hasSetTextAction()).performTextReplacement("3")
        compose.onNodeWithText("Go").performClick()
        compose.onNodeWithText("Go to Page").assertDoesNotExist()
        header("Page 3 / 3")
    }

    @Test
    fun jumpToPageRejectsPagesOutOfRangeAndLetters() {
        openThree()
        tool("Jump To Page")
        // 0 and 4 are outside 1 to 3, and the empty entry is no number; each gives the same toast
        // and leaves the dialog open.
        for (entry in listOf("0", "4", "")) {
            compose.onNode(hasSetTextAction()).performTextReplacement(entry)
            compose.onNodeWithText("Go").performClick()
            assertEquals("Enter page 1 to 3", ShadowToast.getTextOfLatestToast())
            // Reset so each pass reads its own toast, not one left from the pass before.
            ShadowToast.reset()
            compose.onNodeWithText("Go to Page").assertIsDisplayed()
        }
        // Appended to the emptied field, the letters must not keep the digit out.
        compose.onNode(hasSetTextAction()).performTextInput("a2b")
        compose.onNode(hasSetTextAction()).assertTextContains("2")
    }

    @Test
    fun thumbnailNavigatorShowsFirstSixtyPagesAndOpensOne() {
        // 61 pages, one more than the grid shows, worded P1 to P61.
        open(makePdf("long.pdf", *Array(61) { "P${it + 1}" }))
        tool("Thumbnail Navigator", idle = false)
        waitFor("Please wait...")
        // Thumbnails load in the background after Please wait..., so the test polls for the first
        // one.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Page 1 thumbnail")).fetchSemanticsNodes().isNotEmpty() }
        val grid = compose.onNode(hasScrollToNodeAction())
        // The last shown thumbnail must be scrolled to before it can be clicked.
        grid.performScrollToNode(hasContentDescription("Page 60 thumbnail"))
        compose.onNodeWithContentDescription("Page 61 thumbnail").assertDoesNotExist()
        compose.onNodeWithContentDescription("Page 60 thumbnail").performClick()
        header("Page 60 / 61")
        tool("Thumbnail Navigator")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Page 1 thumbnail")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Page 60 thumbnail"))
        // The current page's label is bold and its neighbour's is normal.
        assertEquals(FontWeight.Bold, labelWeight("Page 60"))
        assertEquals(FontWeight.Normal, labelWeight("Page 59"))
    }

    /**
     * Gets a label's font weight from the style the node's text was laid out with.
     */
    private fun labelWeight(label: String): FontWeight? {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list; single fails if the node holds more than one layout.
        compose.onNodeWithText(label).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.fontWeight
    }
}
