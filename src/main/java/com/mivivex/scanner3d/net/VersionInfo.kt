package com.mivivex.scanner3d.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Palvelimen tarjoama uusin sovellusversio ja sen APK. */
@Serializable
data class VersionInfo(
    val latest: String = "",
    @SerialName("apk_available") val apkAvailable: Boolean = false,
    @SerialName("apk_url") val apkUrl: String = "",
)
