/*
 * Robolectric tests, using native graphics so that real JPEGs are encoded and decoded, of the
 * settings store and ImageDownscaler. The jpeg helper writes a test image with an optional EXIF
 * orientation, and size reads its dimensions without decoding the pixels.
 */
package com.mivivex.scanner3d

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.mivivex.scanner3d.data.Settings
import com.mivivex.scanner3d.data.dataStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Rules that need Android: stored settings and the photo downscale. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun legacyDefaultUrlReadsAsUnset() = runBlocking {
        // A base URL stored with this legacy value must read back as BuildConfig.DEFAULT_BASE_URL,
        // the same as an unset one.
        app.dataStore.edit { it[stringPreferencesKey("base_url")] = "http://192.168.10.138:8010" }
        assertEquals(BuildConfig.DEFAULT_BASE_URL, Settings(app).baseUrl.first())
    }

    /**
     * The bitmap is compressed first and the orientation tag is written afterwards, so the pixels
     * stay as created and only the tag says how to turn them.
     */
    private fun jpeg(width: Int, height: Int, orientation: Int? = null) =
        File(app.cacheDir, "p${width}x$height.jpg").also { file ->
            file.outputStream().use {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            orientation?.let { ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it") }.saveAttributes() }
        }

    private fun size(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(file.path, it) }.let { it.outWidth to it.outHeight }

    @Test
    fun photosShrinkToUprightWidthWithRotationBakedIn() = runBlocking {
        // 4000 × 3000 is scaled by 0.4 to 1600 × 1200, keeping the aspect ratio.
        assertEquals(1600 to 1200, size(ImageDownscaler.downscaleInPlace(jpeg(4000, 3000))))
        // Rotated 90°: upright 2000 x 4000, so the width 2000 shrinks to 1600 and the sides swap.
        val rotated = ImageDownscaler.downscaleInPlace(jpeg(4000, 2000, ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(1600 to 3200, size(rotated))
        // An image already narrower than 1600 must be left unchanged byte for byte, not
        // re-encoded.
        val small = jpeg(800, 600)
        val before = small.readBytes()
        ImageDownscaler.downscaleInPlace(small)
        assertEquals(before.toList(), small.readBytes().toList())
    }
}
