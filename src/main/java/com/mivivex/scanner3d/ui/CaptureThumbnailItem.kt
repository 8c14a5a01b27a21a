package com.mivivex.scanner3d.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivivex.scanner3d.ScannerViewModel
import java.io.File

@Composable
fun LazyItemScope.CaptureThumbnailItem(
  items: List<File>,
  vm: ScannerViewModel,
  index: Int,
) {
  val file = items[index]
  // Keyed on vm and file, so a new action is built only when either changes.
  val removeAction = remember(vm, file) { RemovePhotoAction(vm, file) }
  Thumbnail(file, removeAction)
}
