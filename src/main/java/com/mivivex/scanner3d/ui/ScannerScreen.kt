/*
 * Draws the whole scanner UI as one scrolling column driven by ScannerState: each section reads
 * the collected state and sends user actions to ScannerViewModel methods. Fixed parts (update
 * banner, server, sign-in, mode toggles, error) sit above a body chosen by state.phase: the camera
 * and photo strip while capturing, progress bars while uploading or processing, and result rows
 * when done. Only the unsaved server address, the capture-in-progress flag, the camera controller
 * and the saved-to path are kept locally in the UI.
 */
package com.mivivex.scanner3d.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivivex.scanner3d.Phase
import com.mivivex.scanner3d.R
import com.mivivex.scanner3d.RECOMMENDED_OBJECT_IMAGES
import com.mivivex.scanner3d.RECOMMENDED_PLATE_IMAGES
import com.mivivex.scanner3d.ScannerState
import com.mivivex.scanner3d.ScannerViewModel
import com.mivivex.scanner3d.UpdateInstaller
import com.mivivex.scanner3d.UpdateState
import com.mivivex.scanner3d.net.VersionInfo
import kotlinx.coroutines.launch

/** The scanner screen: reads [ScannerViewModel.state] and calls the view model. */
@Composable
fun ScannerScreen(vm: ScannerViewModel) {
  // collectAsStateWithLifecycle collects only while the screen's lifecycle is at least STARTED,
  // and each new state value recomposes the column.
  val state by vm.state.collectAsStateWithLifecycle()
  Surface(Modifier.fillMaxSize()) {
    Column(
      Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
      // The banner is composed only while updateAvailable is non-null.
      state.updateAvailable?.let { UpdateBanner(it, state.update, vm) }
      ServerSection(state, vm)
      AuthSection(state, vm)
      Toggle(stringResource(R.string.object_mode), state.objectMode, vm::setObjectMode)
      // remember(vm) keeps one SetBackdropAction object per view model, so the switch gets the
      // same callback on every recomposition.
      Toggle(stringResource(R.string.backdrop), state.backdrop, remember(vm) { SetBackdropAction(vm) })
      // The error and its dismiss button appear in any phase whenever error is set; in Phase.ERROR
      // they are all that is shown below the toggles.
      state.error?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = vm::dismissError) { Text(stringResource(R.string.dismiss)) }
      }
      when (state.phase) {
        Phase.CAPTURE -> CaptureSection(state, vm)
        Phase.UPLOADING -> {
          // uploadProgress is a fraction from 0 to 1, shown as a truncated percentage, so 0.375
          // shows as 37.
          Text(stringResource(R.string.uploading, (state.uploadProgress * 100).toInt()))
          LinearProgressIndicator(progress = { state.uploadProgress }, Modifier.fillMaxWidth())
        }
        Phase.PROCESSING -> {
          val job = state.job
          // job.progress is a percentage: 45 is shown as 45 and fills 0.45 of the bar; with no job
          // yet, the step is empty and the progress is 0.
          Text(stringResource(R.string.processing, job?.step.orEmpty(), job?.progress ?: 0))
          LinearProgressIndicator(progress = { (job?.progress ?: 0) / 100f }, Modifier.fillMaxWidth())
        }
        Phase.DONE -> DoneSection(state, vm)
        Phase.ERROR -> Unit
      }
    }
  }
}

@Composable
private fun ServerSection(state: ScannerState, vm: ScannerViewModel) {
  // This is a local edit buffer keyed on the stored address: typing changes only url, Save passes
  // it to setBaseUrl, and a new stored baseUrl resets the field to that value.
  var url by remember(state.baseUrl) { mutableStateOf(state.baseUrl) }
  Row(verticalAlignment = Alignment.CenterVertically) {
    OutlinedTextField(
      value = url,
      onValueChange = { url = it },
      label = { Text(stringResource(R.string.server_address)) },
      singleLine = true,
      modifier = Modifier.weight(1f),
    )
    TextButton(onClick = { vm.setBaseUrl(url) }) { Text(stringResource(R.string.save)) }
  }
  // A null health, meaning no answer yet, shows a fallback line; otherwise the line shows the
  // status, the version and yes or no for mesh support.
  val health = state.health
  Text(
    if (health == null) stringResource(R.string.no_answer)
    else stringResource(
      R.string.health, health.status, health.version,
      stringResource(if (health.meshSupport) R.string.yes else R.string.no),
    )
  )
}

@Composable
private fun AuthSection(state: ScannerState, vm: ScannerViewModel) {
  val context = LocalContext.current
  // Shows a sign-in button (disabled while signingIn) when sign-in is needed, otherwise the
  // account with a sign-out button if one is known, otherwise nothing; authError is shown
  // regardless of which applies.
  if (state.needsSignIn) {
    Button(onClick = { vm.signIn(context) }, enabled = !state.signingIn) {
      Text(stringResource(if (state.signingIn) R.string.signing_in else R.string.sign_in))
    }
  } else if (state.account.isNotEmpty()) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(stringResource(R.string.signed_in_as, state.account), Modifier.weight(1f))
      TextButton(onClick = vm::signOut) { Text(stringResource(R.string.sign_out)) }
    }
  }
  state.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f))
    // The label also becomes the switch's content description, so accessibility services announce
    // the switch by its label.
    Switch(checked, onChange, Modifier.semantics { contentDescription = label })
  }
}

@Composable
private fun CaptureSection(state: ScannerState, vm: ScannerViewModel) {
  val context = LocalContext.current
  // The controller lives as long as CaptureSection stays in the composition; CameraPreview fills
  // its imageCapture, and leaving the capture phase drops both.
  val controller = remember { CameraController() }
  val capturing = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  CameraPreview(controller)
  // The flag is set before the launch and passed to captureAndAddPhoto; the button stays disabled
  // while it is true and once state.isFull, which CaptureTest reaches at 50 photos.
  Button(
    onClick = {
      capturing.value = true
      // A failed capture has already cleared the flag; the screen goes on.
      scope.launch { runCatching { captureAndAddPhoto(vm, controller, context, capturing) } }
    },
    enabled = !capturing.value && !state.isFull,
  ) { Text(stringResource(R.string.capture)) }
  // The strip shows plates during the plate stage and object photos afterwards.
  val items = if (state.inPlateStage) state.plates else state.photos
  if (state.inPlateStage) {
    Text(stringResource(R.string.plate_info))
    Text(stringResource(R.string.plate_count, state.plates.size, RECOMMENDED_PLATE_IMAGES))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Button(onClick = vm::finishPlateStage, enabled = state.canFinishPlateStage) {
        Text(stringResource(R.string.finish_plates))
      }
      OutlinedButton(onClick = vm::skipPlateStage) { Text(stringResource(R.string.skip_plates)) }
    }
  } else {
    // In object mode the second figure is RECOMMENDED_OBJECT_IMAGES; otherwise it repeats
    // minImages.
    val recommended = if (state.objectMode) RECOMMENDED_OBJECT_IMAGES else state.minImages
    Text(stringResource(R.string.photo_count, state.photos.size, state.minImages, recommended))
  }
  // Items are keyed through ItemKeyLookup from each item's toString, which for a File is its path.
  LazyRow {
    items(
      items.size,
      key = ItemKeyLookup({ it.toString() }, items),
      contentType = ItemContentTypeLookup(ItemsDefaultContentType, items),
    ) { index -> CaptureThumbnailItem(items, vm, index) }
  }
  // Upload is gated by state.canUpload, which RulesTest shows needs minImages photos and, in
  // object mode, a stage other than PLATE.
  Button(onClick = vm::uploadAndProcess, enabled = state.canUpload) {
    Text(stringResource(R.string.upload))
  }
}

@Composable
private fun ColumnScope.DoneSection(state: ScannerState, vm: ScannerViewModel) {
  // Holds the path of the last saved result; every ResultRow receives it, the saved-to line
  // appears once it is non-empty, and it starts empty again whenever DoneSection re-enters the
  // composition.
  val savedTo = remember { mutableStateOf("") }
  Text(stringResource(R.string.done))
  state.job?.resultFiles?.forEach { ResultRow(it, vm, savedTo) }
  if (savedTo.value.isNotEmpty()) Text(stringResource(R.string.saved_to, savedTo.value))
  Button(onClick = vm::reset) { Text(stringResource(R.string.new_scan)) }
}

@Composable
private fun UpdateBanner(info: VersionInfo, update: UpdateState, vm: ScannerViewModel) {
  val context = LocalContext.current
  val owner = LocalLifecycleOwner.current
  // Keyed on the lifecycle owner, so the resume observer is registered again only if the owner
  // changes; its disposal goes to LifecycleObserverDisposable.
  DisposableEffect(owner) {
    // The user comes back from the install permission settings.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) vm.refreshInstallPermission()
    }
    owner.lifecycle.addObserver(observer)
    LifecycleObserverDisposable(owner, observer)
  }
  Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp)) {
      Text(stringResource(R.string.update_available, info.latest))
      // Each UpdateState gets one control: download (offered again after a failure), a progress
      // bar, a route to the install-permission settings, or the install intent for the downloaded
      // apk.
      when (update) {
        UpdateState.Idle -> Button(onClick = remember(vm) { UpdateBannerDownloadAction(vm) }) {
          Text(stringResource(R.string.download))
        }
        is UpdateState.Downloading ->
          LinearProgressIndicator(progress = { update.progress }, Modifier.fillMaxWidth())
        is UpdateState.Failed -> {
          Text(update.message, color = MaterialTheme.colorScheme.error)
          Button(onClick = remember(vm) { UpdateBannerDownloadAction(vm) }) {
            Text(stringResource(R.string.download))
          }
        }
        is UpdateState.NeedsPermission -> Button(
          onClick = { context.startActivity(UpdateInstaller.permissionIntent(context)) },
        ) { Text(stringResource(R.string.allow_install)) }
        is UpdateState.Ready -> Button(
          onClick = { context.startActivity(UpdateInstaller.installIntent(context, update.apk)) },
        ) { Text(stringResource(R.string.install)) }
      }
      TextButton(onClick = vm::dismissUpdate) { Text(stringResource(R.string.dismiss)) }
    }
  }
}
