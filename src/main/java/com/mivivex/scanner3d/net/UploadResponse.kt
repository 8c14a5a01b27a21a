package com.mivivex.scanner3d.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Vastaus kuvien lähetykseen: palvelimen luoma työ. */
@Serializable
data class UploadResponse(
    @SerialName("job_id") val jobId: String = "",
)
