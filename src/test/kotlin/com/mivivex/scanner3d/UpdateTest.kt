package com.mivivex.scanner3d

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 10: the update offer, its download, signature check, permission and install. */
class UpdateTest : ScreenTest() {
    private val pm get() = shadowOf(app.packageManager)

    private fun signing(signature: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }

    /** The installed app is signed with "0a0b"; the downloaded APK with [signature]. */
    private fun offer(signature: String): File {
        backend.latest = "0.10.0"
        backend.apk = ByteArray(2048) { it.toByte() }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing("0a0b")
        // The archive info is tied to this exact path, so the signature lookup finds it only if
        // the download lands here.
        val apk = File(app.cacheDir, "updates/Skanneri-0.10.0.apk")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { signingInfo = signing(signature) })
        open()
        waitForText("Päivitys saatavilla: 0.10.0")
        return apk
    }

    @Test
    fun onlyANewerVersionIsOffered() {
        backend.apk = ByteArray(1)
        for (version in listOf("0.4.1", "0.3.9")) {
            backend.latest = version
            open()
            waitForText("Palvelin: ok")
            assertFalse(shows("Päivitys saatavilla"))
        }
        // As strings, 0.10 sorts before 0.4.1, so seeing it offered shows that versions are
        // compared by number, part by part.
        backend.latest = "0.10"
        relaunch()
        waitForText("Päivitys saatavilla: 0.10")
    }

    @Test
    fun matchingDownloadNeedsPermissionThenInstallsThroughTheFileProvider() {
        pm.setCanRequestPackageInstalls(false)
        val apk = offer("0a0b")
        click("Lataa")
        waitForText("Salli asennus")
        assertEquals(2048L, apk.length())
        click("Salli asennus")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        pm.setCanRequestPackageInstalls(true)
        // Going back to STARTED and then to RESUMED plays the return from the settings screen
        // after the permission has been granted.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Asenna")
        click("Asenna")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.mivivex.scanner3d.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun signatureMismatchFailsAndDeletesTheFile() {
        val apk = offer("0c0d")
        click("Lataa")
        waitForText("Ladatun päivityksen allekirjoitus ei täsmää")
        assertFalse(apk.exists())
    }
}
