/*
 * Shows the back camera's live picture and hands its capture use case to a CameraController.
 * CameraPreview first settles the camera permission: the granted flag starts from a runtime check,
 * is updated by the permission launcher and is re-read on every resume. Until the flag is true,
 * only an explanation and a retry button are shown. Once it is granted, bindCamera gets the camera
 * provider asynchronously, binds the preview and the capture to the lifecycle owner, and only then
 * gives the capture to the controller.
 */
package com.mivivex.scanner3d.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mivivex.scanner3d.R

private fun hasCameraPermission(context: Context) =
  ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
    PackageManager.PERMISSION_GRANTED

/**
 * CameraX preview bound to the activity's lifecycle; sets [controller]'s imageCapture once the
 * camera is bound. Asks for the camera permission when it is missing.
 */
@Composable
fun CameraPreview(controller: CameraController) {
  val context = LocalContext.current
  val owner = LocalLifecycleOwner.current
  // remember keeps the flag across recompositions; the launcher callback and the resume observer
  // are the only code that writes it.
  var granted by remember { mutableStateOf(hasCameraPermission(context)) }
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
    granted = it
  }
  // Keyed on Unit, so the request is made once when the preview first enters composition, not on
  // every recomposition.
  LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.CAMERA) }
  DisposableEffect(owner) {
    // The permission may have been given in the system settings meanwhile.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) granted = hasCameraPermission(context)
    }
    owner.lifecycle.addObserver(observer)
    // The observer is handed, with its owner, to LifecycleObserverDisposable as the effect's
    // disposal result; the effect runs again only if the lifecycle owner changes.
    LifecycleObserverDisposable(owner, observer)
  }
  // The early return keeps AndroidView out of the composition, so no camera is bound until the
  // flag turns true and a recomposition reaches the code below.
  if (!granted) {
    Text(stringResource(R.string.camera_permission))
    Button(onClick = { launcher.launch(Manifest.permission.CAMERA) }) {
      Text(stringResource(R.string.allow_camera))
    }
    return
  }
  // factory runs when the PreviewView is created, so the camera is bound once per view and not on
  // each recomposition; the 3:4 ratio makes the height the width × 4/3, so 360 dp wide gives 480
  // dp tall.
  AndroidView(
    factory = { PreviewView(it).also { view -> bindCamera(it, owner, view, controller) } },
    modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f),
  )
}

private fun bindCamera(
  context: Context,
  owner: LifecycleOwner,
  view: PreviewView,
  controller: CameraController,
) {
  // getInstance returns a future, and its listener runs on the main executor, where
  // bindToLifecycle has to be called.
  val future = ProcessCameraProvider.getInstance(context)
  future.addListener({
    runCatching {
      val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
      val capture = ImageCapture.Builder().build()
      future.get().run {
        // unbindAll drops use cases from any earlier binding, so a PreviewView that is created
        // again does not leave an earlier preview or capture bound.
        unbindAll()
        bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
      }
      // This is set only after binding succeeds; if any step above throws, the failure is logged
      // and the controller's imageCapture is left as it was.
      controller.imageCapture = capture
    }.onFailure { Log.w("CameraPreview", "Kameraa ei voitu käynnistää: ${it.message}") }
  }, ContextCompat.getMainExecutor(context))
}
