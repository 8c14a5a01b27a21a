/*
 * Screen tests that take a full scan through ScreenTest against the backend: the plate stage,
 * upload and processing up to the done screen, saving a result, errors and starting over.
 * scanToDone drives the shared path of one plate plus twelve object photos.
 */
package com.mivivex.scanner3d

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 5, 7, 8 and 9: plate stage, upload and processing, results, errors and a new scan. */
class ScanFlowTest : ScreenTest() {
    @Test
    fun plateStageIsFinishedOrSkipped() {
        open()
        val plate = photo()
        // The first capture in object mode goes into the plate stage and is numbered from 001.
        assertEquals("plate_001.jpg", plate.name)
        waitForText("Levykuvia: 1")
        click("Levy valmis")
        waitForText("Kuvia: 0 / vähintään 12 (suositus 24)")
        assertEquals(listOf(plate), vm.state.value.plates)

        // reset returns to a new plate stage; skipping it then deletes the plate just taken and
        // leaves plates empty.
        vm.reset()
        waitForText("Levykuvia: 0")
        val skipped = photo()
        click("Ohita levy")
        waitForText("Kuvia: 0 / vähintään 12")
        assertFalse(skipped.exists())
        assertTrue(vm.state.value.plates.isEmpty())
    }

    private fun scanToDone() {
        open()
        photo()
        click("Levy valmis")
        // Twelve is the object-mode minimum, so the upload becomes possible.
        repeat(12) { photo() }
        click("Lähetä ja käsittele")
        waitForText("Valmis! Tulostiedostot:")
    }

    @Test
    fun uploadSendsPlatesFirstAndReachesDoneWithResults() {
        scanToDone()
        assertEquals(1f, vm.state.value.uploadProgress)
        val job = backend.jobs.getValue("job1")
        // Plates are sent before photos: 1 plate plus 12 photos makes 13 files, in object mode.
        assertEquals("plate_001.jpg", job.files.first().first)
        assertEquals(13, job.files.size)
        assertEquals("object", job.mode)
        assertTrue(shows("model.obj") && shows("report.txt"))
    }

    @Test
    fun resultDownloadsAreSavedAndANewScanClearsThePhotos() {
        scanToDone()
        val photos = vm.state.value.photos + vm.state.value.plates
        // The first download button has to save model.obj under the job's folder in the app's
        // external files, after which the screen shows that path.
        compose.onAllNodesWithText("Lataa")[0].performClick()
        val saved = File(app.getExternalFilesDir(null), "results/job1/model.obj")
        waitForText("Tallennettu: ${saved.absolutePath}")
        assertTrue(saved.readText().startsWith("# mode=object backdrop=false"))
        click("Uusi skannaus")
        waitForText("Levykuvia: 0")
        // A new scan deletes every photo and plate file from disk, not only from the state.
        assertTrue(vm.state.value.photos.isEmpty() && photos.none { it.exists() })
    }

    @Test
    fun tooFewPhotosGiveTheErrorAndDismissReturnsToCapture() {
        open(objectMode = false)
        photo()
        photo()
        compose.onNodeWithText("Lähetä ja käsittele").assertIsNotEnabled()
        // The button is disabled, so the view model is called directly to reach its own minimum
        // check.
        vm.uploadAndProcess()
        waitForText("Vähintään 3 kuvaa vaaditaan")
        assertEquals(Phase.ERROR, vm.state.value.phase)
        click("Sulje")
        waitForText("Kuvia: 2 / vähintään 3")
        assertEquals(null, vm.state.value.error)
    }

    private fun uploadThree() {
        repeat(3) { photo() }
        click("Lähetä ja käsittele")
    }

    @Test
    fun pollingGivesUpOnlyAfterTenFailuresInARow() {
        open(objectMode = false)
        // Nine failed status polls in a row are tolerated and processing still completes; ten end
        // it with the connection error.
        backend.statusErrors = 9
        uploadThree()
        waitForText("Valmis! Tulostiedostot:")

        vm.reset()
        backend.statusErrors = 10
        uploadThree()
        waitForText("Yhteys katkesi prosessoinnin aikana")
        assertEquals(Phase.ERROR, vm.state.value.phase)
    }

    @Test
    fun expiredSessionDuringUploadIsClearedAndPhotosKept() {
        // The backend requires auth and rejects the stored session: the account is cleared, the
        // phase falls back to CAPTURE and all three photos stay on disk.
        backend.authRequired = true
        open(objectMode = false, session = "vanhentunut")
        uploadThree()
        waitFor { vm.state.value.account.isEmpty() }
        assertEquals(Phase.CAPTURE, vm.state.value.phase)
        assertEquals(3, vm.state.value.photos.size)
        assertTrue(vm.state.value.photos.all { it.exists() })
    }

    @Test
    fun failedJobStepBecomesTheError() {
        // The failure text of the job step is shown as the error, and the phase becomes ERROR.
        backend.failStep = "Kohdistus epäonnistui"
        open(objectMode = false)
        uploadThree()
        waitForText("Kohdistus epäonnistui")
        assertEquals(Phase.ERROR, vm.state.value.phase)
    }
}
