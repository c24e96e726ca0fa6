// Stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit:text-recognition): Latin script.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
