package com.mivivex.scanner3d.net

import kotlinx.serialization.Serializable

/** Palvelimen istunto, jonka Google-kirjautuminen antaa. */
@Serializable
data class Session(
    val token: String = "",
    val email: String = "",
)
