/*
 * Request body carrying a Google ID token, serialized under the key id_token.
 */
package com.mivivex.scanner3d.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(@SerialName("id_token") val idToken: String)
