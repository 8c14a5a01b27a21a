/*
 * Screen tests of capturing, built on ScreenTest: photos are written and handed to the view model
 * directly, then the strip's count text, the file on disk and the capture button are checked.
 */
package com.mivivex.scanner3d

import android.Manifest
import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 6: the photo strip, its limit and the capture button with no camera here. */
class CaptureTest : ScreenTest() {
    private fun width(path: String) =
        BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(path, it) }.outWidth

    @Test
    fun capturedPhotoJoinsTheStripShrunkAndItsRemovalDeletesIt() {
        open(objectMode = false)
        val file = photo(3200, 2400)
        waitForText("Kuvia: 1 / vähintään 3")
        // waitFor polls until the 3200-pixel-wide file has been rewritten at the downscaled width
        // of 1600.
        waitFor { width(file.path) == 1600 }
        click("Poista")
        waitForText("Kuvia: 0 / vähintään 3")
        assertFalse(file.exists())
        assertTrue(vm.state.value.photos.isEmpty())
    }

    @Test
    fun captureStopsAtFiftyPhotos() {
        open(objectMode = false)
        // Fifty tiny photos reach the limit at which isFull disables the capture button.
        repeat(50) { photo(8, 8) }
        waitForText("Kuvia: 50 / vähintään 3")
        compose.onNodeWithText("Ota kuva").assertIsNotEnabled()
    }

    @Test
    fun failedCaptureWithNoCameraLetsCapturingStartAgain() {
        // With the permission granted the preview is composed, but no camera can be bound here, so
        // the click's capture fails; the button has to be enabled again and no photo added.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        open(objectMode = false)
        click("Ota kuva")
        compose.onNodeWithText("Ota kuva").assertIsEnabled()
        assertTrue(vm.state.value.photos.isEmpty())
    }
}
