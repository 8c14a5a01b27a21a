/*
 * Callable that asks the view model to remove one fixed photo file.
 */
package com.mivivex.scanner3d.ui

import com.mivivex.scanner3d.ScannerViewModel
import java.io.File

class RemovePhotoAction(
  private val vm: ScannerViewModel,
  private val file: File,
) : () -> Unit {
  override fun invoke() {
    vm.removePhoto(file)
  }
}
