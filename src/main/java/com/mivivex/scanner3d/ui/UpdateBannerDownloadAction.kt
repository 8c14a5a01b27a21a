/*
 * Callable that asks the view model to download an update.
 */
package com.mivivex.scanner3d.ui

import com.mivivex.scanner3d.ScannerViewModel

class UpdateBannerDownloadAction(
  private val vm: ScannerViewModel,
) : () -> Unit {
  override fun invoke() {
    vm.downloadUpdate()
  }
}
