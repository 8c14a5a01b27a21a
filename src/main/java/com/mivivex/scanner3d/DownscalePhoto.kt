package com.mivivex.scanner3d

import android.util.Log

import java.io.File

/**
 * Pienentää kuvatiedoston paikallaan. Epäonnistuminen kirjataan vain lokiin.
 */
suspend fun downscalePhoto(file: File) {
    // Failures are swallowed, so callers carry on with the file unchanged in size.
    runCatching { ImageDownscaler.downscaleInPlace(file) }
        .onFailure { Log.w(TAG, "Kuvan pienennys epäonnistui: ${it.message}") }
}
