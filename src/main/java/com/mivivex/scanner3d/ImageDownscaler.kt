/*
 * Reads the JPEG's EXIF orientation and pixel bounds first, and only when the upright width is
 * over the limit decodes a subsampled bitmap. It then rotates and scales that bitmap with one
 * matrix and writes it back through a temporary file next to the original.
 */
package com.mivivex.scanner3d

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shrinks a JPEG in place so its upright width is at most [MAX_WIDTH] pixels,
 * applying its EXIF rotation to the pixels along the way.
 */
object ImageDownscaler {
    const val MAX_WIDTH = 1600
    private const val JPEG_QUALITY = 92

    suspend fun downscaleInPlace(file: File): File = withContext(Dispatchers.IO) {
        val rotation = readRotation(file)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A file BitmapFactory cannot size as an image is returned untouched.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext file
        // Bake the EXIF rotation into the pixels while we are re-encoding anyway.
        val swapped = rotation == 90 || rotation == 270
        // Example: a 3000x4000 photo tagged 90 degrees is 4000 wide upright, so it gets shrunk.
        val effectiveWidth = if (swapped) bounds.outHeight else bounds.outWidth
        if (effectiveWidth <= MAX_WIDTH) return@withContext file

        // Power-of-two subsampling cuts memory before the exact scale; if decoding fails the file
        // is returned unchanged.
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSizeFor(effectiveWidth, MAX_WIDTH) },
        ) ?: return@withContext file
        val base = if (swapped) decoded.height else decoded.width
        // Example: upright width 4000 decodes at sample 2 to 2000, giving extra 0.8 to reach 1600.
        val extra = MAX_WIDTH.toFloat() / base
        val matrix = Matrix().apply {
            if (rotation != 0) postRotate(rotation.toFloat())
            // Scaling is uniform and only shrinks, so the result is never enlarged.
            if (extra < 1f) postScale(extra, extra)
        }
        val result = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // createBitmap may hand back the source itself when the matrix changes nothing, and that
        // bitmap must stay alive.
        if (result != decoded) decoded.recycle()

        val tmp = File(file.parentFile, "${file.name}.tmp")
        try {
            FileOutputStream(tmp).use { out ->
                result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            }
            // If the rename fails, the new bytes are copied over the original instead.
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        } finally {
            result.recycle()
            // Removes a leftover temp file after a failed write; after a successful rename there
            // is nothing left to delete.
            tmp.delete()
        }
        file
    }

    private fun sampleSizeFor(width: Int, target: Int): Int {
        var size = 1
        // Largest power of two that still leaves at least target pixels: 4000 with target 1600
        // gives 2, since 4000/4 = 1000 falls short.
        while (width / (size * 2) >= target) size *= 2
        return size
    }

    /** Degrees the JPEG pixels must be rotated so they display upright. */
    private fun readRotation(file: File): Int = runCatching {
        // Mirrored or transposed orientations and any EXIF read failure all give 0.
        when (
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)
}
