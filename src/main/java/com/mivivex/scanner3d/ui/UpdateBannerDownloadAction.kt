package com.mivivex.scanner3d.ui

import com.mivivex.scanner3d.ScannerViewModel

/**
 * Callback that starts the update download, the same call UpdateBannerDownloadButton makes.
 */
class UpdateBannerDownloadAction(
  private val vm: ScannerViewModel,
) : () -> Unit {
  override fun invoke() {
    vm.downloadUpdate()
  }
}
