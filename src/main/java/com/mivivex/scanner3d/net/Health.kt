/*
 * Decodes a server health reply; only status is required, and missing fields fall back to defaults
 * such as mesh support off.
 */
package com.mivivex.scanner3d.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val status: String,
    val version: String = "unknown",
    @SerialName("mesh_support") val meshSupport: Boolean = false,
    @SerialName("mesh_backend") val meshBackend: String = "none",
)
