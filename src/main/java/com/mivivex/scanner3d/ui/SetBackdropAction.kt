/*
 * Callable that passes a backdrop on/off flag to the view model.
 */
package com.mivivex.scanner3d.ui

import com.mivivex.scanner3d.ScannerViewModel

class SetBackdropAction(
  private val vm: ScannerViewModel,
) : (Boolean) -> Unit {
  override fun invoke(on: Boolean) {
    vm.setBackdrop(on)
  }
}
