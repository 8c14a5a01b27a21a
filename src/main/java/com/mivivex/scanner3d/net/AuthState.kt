package com.mivivex.scanner3d.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Palvelimen kertoma kirjautumistila. */
@Serializable
data class AuthState(
    @SerialName("auth_required") val authRequired: Boolean = false,
    @SerialName("signed_in") val signedIn: Boolean = true,
    val email: String = "",
) {
    /** Tarvitaanko kirjautuminen: palvelin vaatii sen eikä käyttäjä ole kirjautunut. */
    val needsSignIn: Boolean get() = authRequired && !signedIn
}
