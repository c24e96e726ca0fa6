/*
 * Base for the UI tests: it runs MainActivity under Robolectric with a Compose rule and builds
 * PDFs with PDFBox in a temporary folder. Its helpers open files, use the tools menu and wait for
 * results. Opening fakes the system picker by answering the activity's pending start-for-result
 * with a file URI, so pick must follow a tap that launches the picker. JUnit creates both rules
 * anew for each test.
 */
package com.bralelin.voxpdf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as MainActivity under Robolectric, with PDFs made by PDFBox and opened through the picker. */
@RunWith(RobolectricTestRunner::class)
abstract class VoxPdfTestBase {
    /**
     * Launches MainActivity before each test; its activity serves the shadows and storage checks.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Deleted after each test, so made PDFs never carry over.
     */
    @get:Rule val folder = TemporaryFolder()

    /** A PDF whose page i shows the words pages[i] in large type. */
    fun makePdf(name: String, vararg pages: String): File {
        val file = File(folder.root, name)
        PDDocument().use { doc ->
            for (words in pages) {
                // Letter pages are 612 points wide, the figure the JPEG tests multiply by three.
                val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 40f)
                    // Text starts 60 points in and 600 up from the bottom, in 40-point bold
                    // Helvetica.
                    it.newLineAtOffset(60f, 600f)
                    // An empty string gives a page without words, as the blank-page OCR test
                    // needs.
                    it.showText(words)
                    it.endText()
                }
            }
            doc.save(file)
        }
        return file
    }

    /** A 3-page PDF, three.pdf, opened through the picker. */
    fun openThree(): File = makePdf("three.pdf", "ONE", "TWO", "THREE").also(::open)

    /** Swipes left on the shown page. */
    fun nextPage() = compose.onNodeWithContentDescription("PDF Page").performTouchInput { swipeLeft() }

    /** Asserts that the header (or any text) holding [text] is shown. */
    fun header(text: String) = compose.onNodeWithText(text, substring = true).assertIsDisplayed()

    /** Taps Open PDF and hands the file back as the picker's result. */
    fun open(file: File) {
        compose.onNodeWithText("Open PDF").performClick()
        pick(file)
    }

    fun pick(file: File) {
        val shadow = shadowOf(compose.activity)
        // Answers the next queued activity started for a result with RESULT_OK and the file's URI.
        // With none pending, the lookup is null and the call throws.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the app load the file and recompose before the test goes on.
        compose.waitForIdle()
    }

    /** Opens the tools menu and taps the item whose label holds [label]. */
    fun tool(label: String, idle: Boolean = true) {
        compose.onNodeWithText("☰").performClick()
        // The menu scrolls, so the item is brought into view before the tap.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label, substring = true))
        compose.onNodeWithText(label, substring = true).performClick()
        // idle false lets callers catch a progress text that waiting for idle could let pass.
        if (idle) compose.waitForIdle()
    }

    /** Tools ▸ Jump To Page to a one-based page. */
    fun jumpTo(page: Int) {
        tool("Jump To Page")
        compose.onNode(hasSetTextAction()).performTextReplacement(page.toString())
        compose.onNodeWithText("Go").performClick()
    }

    /** Waits for background work (IO, OCR) until a node holds [text]. */
    fun waitFor(text: String, millis: Long = 20_000) =
        compose.waitUntil(millis) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The text of the node that holds [part]. */
    fun textOf(part: String): String = compose.onNodeWithText(part, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    /** The file that the media provider wrote for [name], searched in [collection]. */
    fun saved(name: String, collection: Uri = MediaStore.Files.getContentUri("external")): File {
        // Reads the display name and DATA path of every row in the collection.
        compose.activity.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            // The first row whose display name matches exactly wins.
            while (it.moveToNext()) if (it.getString(0) == name) return File(it.getString(1))
        }
        // No match fails the test with the name.
        throw AssertionError("no saved file $name")
    }
}
