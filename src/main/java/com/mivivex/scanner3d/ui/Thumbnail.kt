/*
 * Renders one photo as a small 88 dp tile: the image is decoded once per file at reduced size and
 * cropped to fill the tile, and a remove button in the top-right corner calls the caller's
 * onRemove.
 */
package com.mivivex.scanner3d.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivivex.scanner3d.R
import java.io.File

/** One captured photo, small, with a control that removes it. */
@Composable
fun Thumbnail(file: File, onRemove: () -> Unit) {
  val bitmap = remember(file) {
    // inSampleSize 8 keeps every eighth pixel in each direction, so 1600 × 1200 decodes to 200 ×
    // 150, one sixty-fourth of the pixels; a file that cannot be decoded gives null.
    BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = 8 })
      ?.asImageBitmap()
  }
  Box(Modifier.size(88.dp).padding(2.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
    // Without a bitmap, the tile still shows its background and the remove button.
    if (bitmap != null) {
      Image(bitmap, file.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    TextButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd)) {
      Text(stringResource(R.string.remove))
    }
  }
}
