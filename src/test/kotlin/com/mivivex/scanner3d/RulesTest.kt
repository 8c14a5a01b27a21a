/*
 * Plain JVM tests of ScannerState's upload rules and of ScannerApi's error handling and APK
 * download; the API tests run against MockWebServer responses queued in the order the calls are
 * made.
 */
package com.mivivex.scanner3d

import com.mivivex.scanner3d.net.ScannerApi
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the jobs rest on that need no Android: the state's limits and the API's errors. */
class RulesTest {
    private fun photos(n: Int) = List(n) { File("img_$it.jpg") }

    @Test
    fun minimumAndPlateStageGateTheUpload() {
        // Object mode needs 12 photos: 11 is refused, 12 is accepted, and 12 is refused again
        // while the stage is PLATE.
        val obj = ScannerState(objectMode = true, stage = Stage.OBJECT, photos = photos(11))
        assertEquals(12, obj.minImages)
        assertFalse(obj.canUpload)
        assertTrue(obj.copy(photos = photos(12)).canUpload)
        assertFalse(obj.copy(photos = photos(12), stage = Stage.PLATE).canUpload)
        // Without object mode the minimum is 3, and the PLATE stage does not block the upload.
        val sfm = ScannerState(objectMode = false, stage = Stage.PLATE, photos = photos(3))
        assertEquals(3, sfm.minImages)
        assertTrue(sfm.canUpload)
    }

    @Test
    fun apiErrorsCarryTheDetailAndAccessIsRefusedOn401And403() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500).setBody("""{"detail":"levy täynnä"}"""))
            server.enqueue(MockResponse().setResponseCode(401))
            server.enqueue(MockResponse().setResponseCode(403).setBody("""{"detail":"ei pääsyä"}"""))
            // trimEnd removes the slash MockWebServer puts after the root, so the base is passed
            // without one.
            val api = ScannerApi(server.url("/").toString().trimEnd('/'), "t")
            // A server error comes out as an IOException whose message is the JSON detail.
            val error = assertThrows(IOException::class.java) { runBlocking { api.health() } }
            assertEquals("levy täynnä", error.message)
            assertThrows(ScannerApi.Unauthorized::class.java) { runBlocking { api.authState() } }
            val refused = assertThrows(ScannerApi.Unauthorized::class.java) { runBlocking { api.version() } }
            assertEquals("ei pääsyä", refused.message)
        }
    }

    @Test
    fun apkShorterThanItsLengthIsNotKept() {
        MockWebServer().use { server ->
            server.enqueue(
                MockResponse().setBody("12345").setHeader("Content-Length", "10")
                    .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END),
            )
            val target = File(Files.createTempDirectory("apk").toFile(), "app.apk")
            assertThrows(IOException::class.java) {
                runBlocking { ScannerApi("http://unused").downloadApk(server.url("/a.apk").toString(), target) }
            }
            assertFalse(target.exists())
        }
    }
}
