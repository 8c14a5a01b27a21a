/*
 * Holds everything the scanner screen shows as one value, so every change produces a new copy. Its
 * derived properties turn mode, stage and photo counts into the flags that gate plate capture and
 * upload.
 */
package com.mivivex.scanner3d

import com.mivivex.scanner3d.net.AuthState
import com.mivivex.scanner3d.net.Health
import com.mivivex.scanner3d.net.JobStatus
import com.mivivex.scanner3d.net.VersionInfo
import java.io.File

/** Immutable state of the scanner screen. */
data class ScannerState(
    val phase: Phase = Phase.CAPTURE,
    val photos: List<File> = emptyList(),
    val baseUrl: String = "",
    val uploadProgress: Float = 0f,
    val job: JobStatus? = null,
    val error: String? = null,
    val health: Health? = null,
    val updateAvailable: VersionInfo? = null,
    val downloadedFiles: List<File> = emptyList(),
    val update: UpdateState = UpdateState.Idle,
    val objectMode: Boolean = true,
    val backdrop: Boolean = false,
    val plates: List<File> = emptyList(),
    val stage: Stage = Stage.PLATE,
    val auth: AuthState? = null,
    val account: String = "",
    val signingIn: Boolean = false,
    val authError: String? = null,
    val loggedIn: Boolean = false,
    val statusMessage: String = "",
    val processing: Boolean = false,
) {
    /** Minimum photos before upload: 12 in object mode, 3 otherwise. */
    val minImages: Int get() = if (objectMode) MIN_OBJECT_IMAGES else MIN_IMAGES
    /**
     * A null auth counts as not needing sign-in.
     */
    val needsSignIn: Boolean get() = auth?.needsSignIn == true
    /**
     * The plate stage applies only in object mode; with objectMode false, stage has no effect
     * here.
     */
    val inPlateStage: Boolean get() = objectMode && stage == Stage.PLATE
    val canFinishPlateStage: Boolean get() = inPlateStage && plates.isNotEmpty()
    /**
     * Needs the capture phase, no pending plate stage and at least minImages photos; in object
     * mode with plates still pending it stays false however many photos there are.
     */
    val canUpload: Boolean
        get() = phase == Phase.CAPTURE && !inPlateStage && photos.size >= minImages
    val isFull: Boolean get() = photos.size >= MAX_IMAGES
}
