// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): ML Kit's recognition runs in
// native Android code that does not load on the JVM host. Only what runOcrOnBitmap calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        /**
         * Keeps any rotation as given; ML Kit's fromBitmap throws IllegalArgumentException unless
         * it is 0, 90, 180 or 270.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
