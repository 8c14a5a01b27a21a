/*
 * Checks Google sign-in against a backend that admits only listed emails: an admitted account
 * signs in, uploads three photos, gets results and signs out, while a refused account sees the
 * no-access message and a cancelled sign-in shows no error.
 */
package com.mivivex.scanner3d

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import stubs.GoogleCredentialStandIn

/** Job 4: Google sign-in and sign-out against a backend that requires it. */
class SignInTest : ScreenTest() {
    @Before
    fun requireSignIn() {
        backend.authRequired = true
        backend.allowed += "maija@example.com"
        // Reset before each test because the second test sets cancel to true and this static field
        // keeps its value between tests.
        GoogleCredentialStandIn.cancel = false
    }

    @Test
    fun signedInUserUploadsThenSignsOut() {
        GoogleCredentialStandIn.email = "maija@example.com"
        open(objectMode = false)
        waitForText("Kirjaudu Googlella")
        click("Kirjaudu Googlella")
        waitForText("Kirjautunut: maija@example.com")
        repeat(3) { photo() }
        click("Lähetä ja käsittele")
        waitForText("Valmis! Tulostiedostot:")

        click("Kirjaudu ulos")
        waitForText("Kirjaudu Googlella")
        // Signing out must also clear the stored session token to an empty string.
        assertEquals("", runBlocking { settings.sessionToken.first() })
    }

    @Test
    fun refusedAccountShowsNoAccessAndCancelIsNoError() {
        GoogleCredentialStandIn.email = "vieras@example.com"
        open()
        waitForText("Kirjaudu Googlella")
        click("Kirjaudu Googlella")
        waitForText("Tällä tilillä ei ole pääsyä tähän palvelimeen.")

        GoogleCredentialStandIn.cancel = true
        click("Kirjaudu Googlella")
        // A cancel shows no message, so the wait checks view-model state rather than screen text.
        waitFor { vm.state.value.authError == null && !vm.state.value.signingIn }
        assertFalse(shows("Kirjautuminen epäonnistui"))
        waitForText("Kirjaudu Googlella")
    }
}
