/*
 * Checks that a picked three-page PDF opens on page 1 with its name in the header.
 */
package com.bralelin.voxpdf

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : VoxPdfTestBase() {
    @Test
    fun opensPickedPdfOnItsFirstPage() {
        open(makePdf("three.pdf", "ONE", "TWO", "THREE"))
        compose.onNodeWithText("three.pdf  |  Page 1 / 3").assertIsDisplayed()
    }
}
