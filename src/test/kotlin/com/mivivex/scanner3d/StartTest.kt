/*
 * Each test opens the screen through the shared base, acts through the UI, and checks both what is
 * shown and what the stored settings hold. Where a value must outlast the activity, the test
 * relaunches before checking.
 */
package com.mivivex.scanner3d

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.BackendStandIn

/** Jobs 1-3: start, the server address, the scan options. */
class StartTest : ScreenTest() {
    @Test
    fun savedServerShowsItsHealthAndAtStartItsSignInState() {
        open(url = "http://127.0.0.1:1")
        compose.onNode(hasSetTextAction()).performTextReplacement(backend.url)
        click("Tallenna")
        waitForText("Palvelin: ok · versio 1.0.0 · mesh: kyllä")
        relaunch()
        waitFor { vm.state.value.auth != null }
        waitForText("Palvelin: ok")
    }

    @Test
    fun changedAddressIsStoredTrimmedWithoutSessionAndSilentServerShown() {
        val silent = BackendStandIn().start().apply { stop() }.url
        open(url = "http://127.0.0.1:1", session = "s1")
        // Spaces and a trailing slash are added around the address so the stored value can be
        // compared with the bare one.
        compose.onNode(hasSetTextAction()).performTextReplacement("  $silent/ ")
        click("Tallenna")
        waitFor { runBlocking { settings.baseUrl.first() } == silent }
        // open started with session s1, and saving a changed address must leave the stored token
        // empty.
        assertEquals("", runBlocking { settings.sessionToken.first() })
        waitFor { vm.state.value.baseUrl == silent }
        waitForText("Palvelin ei vastaa")
    }

    @Test
    fun switchesKeepTheirValuesInANewActivity() {
        open()
        compose.onNodeWithContentDescription("Esinetila").performClick()
        compose.onNodeWithContentDescription("Taustakangas").performClick()
        waitFor { !vm.state.value.objectMode && vm.state.value.backdrop }
        relaunch()
        waitFor { vm.state.value.backdrop }
        compose.onNodeWithContentDescription("Esinetila").assertIsOff()
        compose.onNodeWithContentDescription("Taustakangas").assertIsOn()
    }
}
