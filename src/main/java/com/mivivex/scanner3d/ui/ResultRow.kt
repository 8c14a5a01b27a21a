/*
 * Shows one result file name beside a download button. Tapping the button asks the view model to
 * download that file, and the callback stores the saved file's absolute path in savedTo.
 */
package com.mivivex.scanner3d.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.mivivex.scanner3d.R
import com.mivivex.scanner3d.ScannerViewModel

@Composable
fun ColumnScope.ResultRow(
  file: String,
  vm: ScannerViewModel,
  savedTo: MutableState<String>,
) {
  Row(
    modifier = Modifier.padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Weight 1f gives the name the width the button leaves free, so the button stays in the row.
    Text(
      text = file,
      modifier = Modifier.weight(1f),
      fontFamily = FontFamily.Monospace,
    )
    // savedTo changes only when the view model calls back with a saved file.
    TextButton(
      onClick = {
        vm.downloadResult(file) { saved -> savedTo.value = saved.absolutePath }
      }
    ) { Text(stringResource(R.string.download)) }
  }
}
