/*
 * Opens one PDF in the running app and writes a PNG of the drawn window, for viewing the screen by
 * hand.
 */
package com.bralelin.voxpdf

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test

/**
 * Starts the app in its host: MainActivity under Robolectric opens the PDF given as -Dpdf=FILE
 * through the Open PDF picker's result and saves what the screen shows as target/voxpdf-screen.png.
 * Not part of the test run (surefire runs it only when named, see the README); it asserts nothing.
 */
class Launcher : VoxPdfTestBase() {
    @Test
    fun start() {
        // Without -Dpdf the property is null and File throws before the app is touched.
        open(File(System.getProperty("pdf")).absoluteFile)
        val view = (compose.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // The path is relative to the working directory, and the target folder must already exist.
        File("target/voxpdf-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
