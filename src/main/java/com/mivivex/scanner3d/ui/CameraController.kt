/*
 * Turns CameraX's callback-based photo capture into a suspend call that saves one picture to a
 * given file; imageCapture must be set from within the module first.
 */
package com.mivivex.scanner3d.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class CameraController {
    var imageCapture: ImageCapture? = null
        internal set

    suspend fun capture(context: Context, target: File): File {
        // Throws IllegalStateException until a use case is assigned.
        val capture = imageCapture ?: error("Kamera ei ole vielä valmis")
        val options = ImageCapture.OutputFileOptions.Builder(target).build()
        // Suspends until the main-executor callback resumes it with the target file, or rethrows
        // the capture error.
        return suspendCoroutine { cont ->
            capture.takePicture(options, ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(result: ImageCapture.OutputFileResults) {
                    cont.resume(target)
                }

                override fun onError(exception: ImageCaptureException) {
                    cont.resumeWithException(exception)
                }
            })
        }
    }
}
