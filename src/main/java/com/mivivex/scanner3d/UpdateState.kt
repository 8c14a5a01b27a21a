package com.mivivex.scanner3d

import java.io.File

/**
 * Sovelluspäivityksen tila.
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data class Downloading(val progress: Float) : UpdateState
    /**
     * Ready and NeedsPermission both keep the downloaded APK for a later install.
     */
    data class Ready(val apk: File) : UpdateState

    /** Asennus ei onnistu ennen kuin käyttäjä sallii tämän sovelluksen asentamisen tuntemattomista lähteistä. */
    data class NeedsPermission(val apk: File) : UpdateState
    data class Failed(val message: String) : UpdateState
}
