// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition), whose recognizer is
// native Android code that does not run on the JVM host. It does real OCR by handing the bitmap,
// as a PNG, to Debian's `tesseract` command (package tesseract-ocr). Only the members that
// runOcrOnBitmap calls.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

class Text(val text: String)

class TextRecognizer internal constructor(private val options: TextRecognizerOptions) {
    /**
     * Runs tesseract synchronously on the calling thread and returns an already finished Task. ML
     * Kit's process returns at once and completes the Task later.
     */
    fun process(image: InputImage): Task<Text> = try {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", options.language)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IllegalStateException("tesseract exited with ${process.exitValue()}")
            Tasks.forResult(Text(output.trim()))
        } finally {
            png.delete()
        }
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer(options)
}
