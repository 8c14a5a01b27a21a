/*
 * Obtains a Google ID token through Android's Credential Manager for the web client id given at
 * construction. requestIdToken shows the sign-in-with-Google picker in the given activity context,
 * turns a user cancellation into Cancelled and any other credential failure into
 * IllegalStateException, then extracts the token.
 */
package com.mivivex.scanner3d.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Android-puolen Google-kirjautuminen (Credential Manager).
 */
class GoogleSignIn(private val webClientId: String) {

    /**
     * A blank or whitespace-only id counts as not configured, so requestIdToken fails before any
     * request is built.
     */
    val isConfigured: Boolean get() = webClientId.isNotBlank()

    /**
     * Käynnistää kirjautumisvalikon ja palauttaa Googlen ID-tokenin.
     * Heittää [Cancelled], jos käyttäjä peruutti.
     */
    suspend fun requestIdToken(activityContext: Context): String {
        check(isConfigured) { "Google-clientin id puuttuu (googleWebClientId)" }
        val option = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = try {
            CredentialManager.create(activityContext).getCredential(activityContext, request)
        } catch (_: GetCredentialCancellationException) {
            // Cancellation is caught before the general GetCredentialException branch, so callers
            // can tell a dismissed picker from a real failure.
            throw Cancelled()
        } catch (e: GetCredentialException) {
            throw IllegalStateException(e.message ?: "Google-kirjautuminen epäonnistui", e)
        }
        val credential = result.credential
        // Any credential that is not a custom Google ID token credential ends the call with
        // IllegalStateException.
        check(credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            "Odottamaton tunnistetyyppi: ${credential.type}"
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }

    /** Käyttäjä peruutti kirjautumisen. */
    class Cancelled : Exception("kirjautuminen peruttiin")
}
