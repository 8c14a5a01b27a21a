/*
 * Captures one photo into the view model's next photo file and passes the capture result back to
 * the view model.
 */
package com.mivivex.scanner3d.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivivex.scanner3d.ScannerViewModel

suspend fun captureAndAddPhoto(
  vm: ScannerViewModel,
  controller: CameraController,
  context: Context,
  capturing: MutableState<Boolean>,
) {
  try {
    val file = vm.nextPhotoFile()
    vm.onPhotoCaptured(controller.capture(context, file))
  } finally {
    // In finally, so the flag resets even when capture throws.
    capturing.value = false
  }
}
