/*
 * Holds the scanning screen's whole state in one StateFlow and drives capture, upload, server
 * processing, result download, sign-in and app updates. State changes replace the ScannerState
 * value, usually with copy, and the read-only state view is what observers see. Settings flows are
 * mirrored into the state from init, while the session token sits in a plain field that api()
 * reads each time it builds a ScannerApi. A capture runs from the plate stage to the object stage.
 * uploadAndProcess then sends plates ahead of photos, starts processing and hands the job id to
 * pollStatus, which keeps its job in pollJob so that a new poll or reset can cancel it.
 */
package com.mivivex.scanner3d

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mivivex.scanner3d.auth.GoogleSignIn
import com.mivivex.scanner3d.data.Settings
import com.mivivex.scanner3d.net.ScannerApi
import com.mivivex.scanner3d.net.VersionInfo
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

const val MAX_IMAGES = 50
const val MIN_IMAGES = 3
const val MIN_OBJECT_IMAGES = 12
const val RECOMMENDED_OBJECT_IMAGES = 24
const val RECOMMENDED_PLATE_IMAGES = 3
/**
 * Log tag, also used by downscalePhoto in the same package.
 */
internal const val TAG = "ScannerViewModel"

class ScannerViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = Settings(app)

    /**
     * Internal so that ErrorCollector and MessageCollector can write fields. Each write reads the
     * current value, copies it and assigns it back.
     */
    internal val _state = MutableStateFlow(ScannerState())
    val state: StateFlow<ScannerState> = _state.asStateFlow()

    /**
     * Captures live in the app cache under captures. mkdirs runs once at construction, so
     * nextPhotoFile can return paths without creating the folder.
     */
    private val photoDir = File(app.cacheDir, "captures").apply { mkdirs() }

    /**
     * The running status poll, kept so that it can be cancelled before a new poll starts or on
     * reset.
     */
    private var pollJob: Job? = null

    /**
     * Each settings flow gets its own coroutine because collect suspends for as long as the flow
     * keeps emitting, so one launch can follow only one flow.
     */
    init {
        viewModelScope.launch {
            settings.baseUrl.collect { url ->
                _state.value = _state.value.copy(baseUrl = url)
            }
        }
        viewModelScope.launch {
            settings.objectMode.collect { on ->
                _state.value = _state.value.copy(objectMode = on)
            }
        }
        viewModelScope.launch {
            settings.backdrop.collect { on ->
                _state.value = _state.value.copy(backdrop = on)
            }
        }
        viewModelScope.launch {
            // TokenCollector stores each token in the token field and then refreshes the auth
            // state.
            settings.sessionToken.collect(TokenCollector(this@ScannerViewModel))
        }
        viewModelScope.launch {
            settings.sessionEmail.collect { email ->
                _state.value = _state.value.copy(account = email)
            }
        }
        // checkBackend reads the base URL from settings itself, so it does not need the state to
        // have received the URL yet.
        checkBackend()
    }

    /**
     * Written by TokenCollector whenever the stored session token changes. api() reads it for
     * every client it builds.
     */
    internal var token: String = ""

    /**
     * Builds a new client on each call from the state's base URL and the current token, so calls
     * made after a change use the new values.
     */
    private fun api() = ScannerApi(_state.value.baseUrl, token)

    fun setObjectMode(on: Boolean) {
        viewModelScope.launch { settings.setObjectMode(on) }
    }

    fun setBackdrop(on: Boolean) {
        viewModelScope.launch { settings.setBackdrop(on) }
    }

    fun setBaseUrl(url: String) {
        viewModelScope.launch {
            settings.setBaseUrl(url)
            // Runs after the setting is saved, and checkBackend reads the URL back from settings,
            // so the check reaches the new server.
            checkBackend()
        }
    }

    /**
     * Hakee backendin tilan ja mahdollisen päivitystarjouksen samalla kertaa.
     */
    fun checkBackend() {
        viewModelScope.launch {
            // The stored URL is used here because the state's copy is updated by a separate
            // collector and may lag behind.
            val url = settings.baseUrl.first()
            // Built without a token: health and version are requested without a session.
            val api = ScannerApi(url)
            // Each call falls back to null on its own, so one endpoint failing does not hide the
            // other's answer.
            var health = runCatching { api.health() }.getOrNull()
            var version = runCatching { api.version() }.getOrNull()
            // Jos kumpikaan ei vastaa, yritetään kerran uudelleen pienen tauon jälkeen.
            if (health == null && version == null) {
                delay(1500)
                health = runCatching { api.health() }.getOrNull()
                version = runCatching { api.version() }.getOrNull()
            }
            // A failed check keeps the previous health value and update offer instead of clearing
            // them.
            _state.value = _state.value.copy(
                baseUrl = url,
                health = health ?: _state.value.health,
                updateAvailable = if (version != null) {
                    // When the reply does not qualify, takeIf yields null and the elvis keeps the
                    // previous offer rather than clearing it.
                    version.takeIf {
                        // An offer is set only if an APK exists and the latest version is newer
                        // than this build's version name.
                        it.apkAvailable && isNewer(it.latest, BuildConfig.VERSION_NAME)
                    } ?: _state.value.updateAvailable
                } else _state.value.updateAvailable,
            )
        }
    }

    /**
     * Hakee palvelimelta kirjautumistilan; virhetilanteessa tila jää tyhjäksi.
     */
    fun refreshAuth() {
        viewModelScope.launch {
            // The stored URL, as the state's may not have caught up with a changed server yet.
            val auth = runCatching { ScannerApi(settings.baseUrl.first(), token).authState() }.getOrNull()
            _state.value = _state.value.copy(auth = auth)
        }
    }

    /**
     * Google-kirjautuminen: ID-tunnus vaihdetaan palvelimella istunnoksi,
     * joka tallennetaan laitteelle.
     */
    fun signIn(activityContext: Context) {
        // Returns while a sign-in is in progress. Each return and catch below clears signingIn
        // again.
        if (_state.value.signingIn) return
        viewModelScope.launch {
            // Clears the previous authError so that no stale message shows while this attempt
            // runs.
            _state.value = _state.value.copy(signingIn = true, authError = null)
            // Cancelled and Unauthorized are caught ahead of the general Exception so that each
            // gets its own handling.
            try {
                val googleSignIn = GoogleSignIn(BuildConfig.GOOGLE_WEB_CLIENT_ID)
                if (!googleSignIn.isConfigured) {
                    _state.value = _state.value.copy(
                        signingIn = false,
                        authError = "Google-clientin id puuttuu buildista (googleWebClientId local.propertiesissa)",
                    )
                    return@launch
                }
                val idToken = googleSignIn.requestIdToken(activityContext)
                val session = api().signInWithGoogle(idToken)
                // Saving the session makes the sessionToken flow emit, and TokenCollector then
                // sets the token and calls refreshAuth as well.
                settings.setSession(session.token, session.email)
                _state.value = _state.value.copy(signingIn = false)
                refreshAuth()
            } catch (e: GoogleSignIn.Cancelled) {
                // Käyttäjä peruutti valinnan, se ei ole virhe.
                _state.value = _state.value.copy(signingIn = false)
            } catch (e: ScannerApi.Unauthorized) {
                _state.value = _state.value.copy(
                    signingIn = false,
                    authError = "Tällä tilillä ei ole pääsyä tähän palvelimeen.",
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    signingIn = false,
                    authError = "Kirjautuminen epäonnistui: ${e.message}",
                )
            }
        }
    }

    /**
     * Kirjautuu ulos palvelimelta ja poistaa istunnon laitteelta.
     */
    fun signOut() {
        viewModelScope.launch {
            // A failed server sign-out is ignored, so the local session is cleared either way.
            runCatching { api().signOut() }
            settings.clearSession()
            refreshAuth()
        }
    }

    // Onko apin päivitys saatavilla.

    /** Semanttinen versiovertailu — "0.10" pitää lukeutua "0.9":n uudemmaksi. */
    private fun isNewer(remote: String, local: String): Boolean {
        // Missing or non-numeric parts count as 0. For example, "1.2-beta" splits into "1" and
        // "2-beta" and parses as 1, 0.
        fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
        val r = parts(remote)
        val l = parts(local)
        // Walks up to the longer list, and the first differing part decides. "0.10" against "0.9"
        // gives 10 > 9, so true. "1.0" against "1" finds no difference and returns false.
        for (i in 0 until maxOf(r.size, l.size)) {
            val ri = r.getOrElse(i) { 0 }
            val li = l.getOrElse(i) { 0 }
            if (ri != li) return ri > li
        }
        return false
    }

    fun apkUrl(info: VersionInfo): String = api().apkDownloadUrl(info)

    /**
     * Lataa päivityksen sovelluksen välimuistiin ja tarkistaa sen allekirjoituksen
     * ennen kuin se tarjotaan asennettavaksi.
     */
    fun downloadUpdate() {
        // Without an offer there is nothing to download, and a download already in progress blocks
        // a second one.
        val update = _state.value.updateAvailable ?: return
        if (_state.value.update is UpdateState.Downloading) return

        viewModelScope.launch {
            _state.value = _state.value.copy(update = UpdateState.Downloading(0f))
            val dir = File(getApplication<Application>().cacheDir, "updates")
            // The file is named after the offered version, so each version gets its own file in
            // the updates folder.
            val target = File(dir, "Skanneri-${update.latest}.apk")
            try {
                // Each reported fraction is stored as a new Downloading state.
                api().downloadApk(apkUrl(update), target) { fraction ->
                    _state.value = _state.value.copy(update = UpdateState.Downloading(fraction))
                }
            } catch (e: Exception) {
                // A partial file is removed so that it can never be offered for installation.
                target.delete()
                _state.value = _state.value.copy(
                    update = UpdateState.Failed("Lataus epäonnistui: ${e.message}"),
                )
                return@launch
            }

            // Ennen kuin tiedostoa annetaan installerille: sen on oltava sama allekirjoitus.
            if (!UpdateInstaller.signatureMatches(getApplication<Application>(), target)) {
                target.delete()
                _state.value = _state.value.copy(
                    update = UpdateState.Failed(
                        "Ladatun päivityksen allekirjoitus ei täsmää — asennus peruttu.",
                    ),
                )
                return@launch
            }
            // Vain juuri tämä tiedosto säilyy; vanhoja versioita ei kertyisi puhelimeen.
            dir.listFiles()?.forEach { if (it != target) it.delete() }

            // The result is Ready if this app may already install packages, otherwise
            // NeedsPermission. refreshInstallPermission re-checks this later.
            _state.value = _state.value.copy(
                update = if (UpdateInstaller.canInstall(getApplication<Application>())) {
                    UpdateState.Ready(target)
                } else {
                    UpdateState.NeedsPermission(target)
                },
            )
        }
    }

    /**
     * Päivittää ladatun päivityksen tilan sen mukaan, onko asennusoikeus myönnetty.
     */
    fun refreshInstallPermission() {
        val update = _state.value.update
        // Only a downloaded APK, in either Ready or NeedsPermission, is re-evaluated. Any other
        // state returns without a change.
        val apk = when (update) {
            is UpdateState.NeedsPermission -> update.apk
            is UpdateState.Ready -> update.apk
            else -> return
        }
        val ctx = getApplication<Application>()
        // Can move in either direction, so Ready falls back to NeedsPermission if the permission
        // is revoked.
        _state.value = _state.value.copy(
            update = if (UpdateInstaller.canInstall(ctx)) UpdateState.Ready(apk)
            else UpdateState.NeedsPermission(apk),
        )
    }

    /**
     * Piilottaa päivitystarjouksen.
     */
    fun dismissUpdate() {
        // Drops both the offer and the download state. The APK file itself is left in the cache.
        _state.value = _state.value.copy(updateAvailable = null, update = UpdateState.Idle)
    }

    /**
     * Palauttaa seuraavan kuvatiedoston polun nykyisen vaiheen mukaan.
     */
    fun nextPhotoFile(): File {
        // Names count from the current list size plus one, zero-padded to three digits: with 4
        // photos the next name is img_005.jpg. Plates use their own prefix and count.
        val name = if (_state.value.inPlateStage)
            "plate_%03d.jpg".format(_state.value.plates.size + 1)
        else
            "img_%03d.jpg".format(_state.value.photos.size + 1)
        return File(photoDir, name)
    }

    fun onPhotoCaptured(file: File) {
        _state.value = if (_state.value.inPlateStage)
            _state.value.copy(plates = _state.value.plates + file, error = null)
        else
            _state.value.copy(photos = _state.value.photos + file, error = null)
        // Downscaling runs in the background after the file is listed, and a failure there is only
        // logged.
        viewModelScope.launch { downscalePhoto(file) }
    }

    fun removePhoto(file: File) {
        file.delete()
        // The file is subtracted from both lists because the caller passes only the file, not its
        // stage.
        _state.value = _state.value.copy(
            photos = _state.value.photos - file,
            plates = _state.value.plates - file,
        )
    }

    /**
     * Siirtyy pöytälevyvaiheesta esineen kuvaamiseen.
     */
    fun finishPlateStage() {
        // Plates taken so far are kept and are later uploaded ahead of the photos.
        _state.value = _state.value.copy(stage = Stage.OBJECT)
    }

    fun skipPlateStage() {
        // Ohitetun vaiheen pöytälevykuvat poistetaan.
        _state.value.plates.forEach { it.delete() }
        _state.value = _state.value.copy(stage = Stage.OBJECT, plates = emptyList())
    }

    fun reset() {
        // Cancels polling first so that the old job stops writing into the state being reset.
        pollJob?.cancel()
        // Paikalliset raakakuvat pois.
        (_state.value.photos + _state.value.plates).forEach { it.delete() }
        // Keeps the base URL, health, update info and the two mode flags. Every other field,
        // including auth and account, takes ScannerState's default.
        _state.value = ScannerState(
            baseUrl = _state.value.baseUrl,
            health = _state.value.health,
            updateAvailable = _state.value.updateAvailable,
            update = _state.value.update,
            objectMode = _state.value.objectMode,
            backdrop = _state.value.backdrop,
            // Seuraava kuvaus alkaa taas pöytälevyvaiheesta.
            stage = Stage.PLATE,
        )
    }

    fun dismissError() {
        val prior = _state.value.job
        // Goes back to DONE if the last polled job had finished, so an error raised after
        // completion, such as a failed result download, leaves the phase at DONE. Otherwise it
        // returns to CAPTURE.
        _state.value = _state.value.copy(
            phase = if (prior != null && prior.isDone) Phase.DONE else Phase.CAPTURE,
            error = null,
        )
    }

    fun uploadAndProcess() {
        val photos = _state.value.photos
        // The threshold is the state's minImages, and only photos count toward it, not plates.
        val min = _state.value.minImages
        // Checked before launching, so a set that is too small fails at once without any network
        // call.
        if (photos.size < min) {
            _state.value = _state.value.copy(
                error = "Vähintään $min kuvaa vaaditaan",
                phase = Phase.ERROR,
            )
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(phase = Phase.UPLOADING, uploadProgress = 0f, error = null)
            val plates = _state.value.plates

            // Kuvat pienennetään paikallaan ennen latausta; epäonnistuminen ei estä latausta.
            (photos + plates).forEach {
                runCatching { ImageDownscaler.downscaleInPlace(it) }
            }

            // One client serves both upload and process, so both use the same URL and token even
            // if these change in the meantime.
            val api = api()
            // Unauthorized is caught first. It clears the session and returns to capture without
            // an error, while any other failure moves to the ERROR phase.
            val upload = try {
                // Levyt ensin.
                api.upload(plates + photos) { uploadProgress ->
                    _state.value = _state.value.copy(uploadProgress = uploadProgress)
                }
            } catch (e: ScannerApi.Unauthorized) {
                onUnauthorized()
                return@launch
            } catch (e: Exception) {
                fail("Lataus epäonnistui: ${e.message}")
                return@launch
            }

            try {
                // The mode is read from the state at this point: "object" in object mode,
                // otherwise "sfm", together with the backdrop flag.
                api.process(
                    upload.jobId,
                    if (_state.value.objectMode) "object" else "sfm",
                    _state.value.backdrop,
                )
            } catch (e: ScannerApi.Unauthorized) {
                onUnauthorized()
                return@launch
            } catch (e: Exception) {
                fail("Prosessoinnin käynnistys epäonnistui: ${e.message}")
                return@launch
            }

            _state.value = _state.value.copy(phase = Phase.PROCESSING)
            // Polling runs in its own job, and this coroutine ends here.
            pollStatus(upload.jobId)
        }
    }

    private fun pollStatus(jobId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            val api = api()
            // Reset after each successful reply. With the 2 s delay, ten failures in a row end the
            // poll after roughly 20 s without contact.
            var failures = 0
            while (true) {
                delay(2000)
                val status = try {
                    api.status(jobId)
                } catch (e: Exception) {
                    // Yksittäinen yhteyskatko ei keskeytä seurantaa; vasta kymmenes peräkkäinen.
                    failures++
                    if (failures >= 10) {
                        fail("Yhteys katkesi prosessoinnin aikana: ${e.message}")
                        return@launch
                    }
                    continue
                }
                failures = 0
                // Each status is stored, so the job's current step is visible while processing is
                // still running.
                _state.value = _state.value.copy(job = status)
                when {
                    // Failure is checked before completion, and a blank step falls back to a
                    // generic message. Any other status keeps the loop going.
                    status.isFailed ->
                        return@launch fail(status.step.ifBlank { "Prosessointi epäonnistui" })
                    status.isDone -> {
                        _state.value = _state.value.copy(phase = Phase.DONE)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Lataa tulostiedoston sovelluksen ulkoiseen tiedostohakemistoon.
     */
    fun downloadResult(filename: String, onSaved: (File) -> Unit) {
        // Without a polled job there is no job id, so the call does nothing.
        val jobId = _state.value.job?.jobId ?: return
        viewModelScope.launch {
            // Each job gets its own results folder, so files from different jobs do not overwrite
            // each other.
            val dir = File(getApplication<Application>().getExternalFilesDir(null), "results/$jobId")
            dir.mkdirs()
            val target = File(dir, filename)
            try {
                val saved = api().downloadResult(jobId, filename, target)
                // The file returned by the API, not target, is recorded and passed to onSaved.
                _state.value = _state.value.copy(downloadedFiles = _state.value.downloadedFiles + saved)
                onSaved(saved)
            } catch (e: Exception) {
                // Only the error is set and the phase stays as it is. dismissError then returns to
                // DONE.
                _state.value = _state.value.copy(error = "Lataus epäonnistui: ${e.message}")
            }
        }
    }

    /**
     * Istunto on vanhentunut: se poistetaan laitteelta ja palataan kuvausnäkymään.
     * Otetut kuvat säilyvät.
     */
    private fun onUnauthorized() {
        // This function does not suspend, so the suspending clearSession runs in its own coroutine
        // while the caller returns at once.
        viewModelScope.launch {
            settings.clearSession()
            // The photo and plate lists are left untouched, so a retry can reuse them.
            _state.value = _state.value.copy(phase = Phase.CAPTURE, error = null)
            refreshAuth()
        }
    }

    private fun fail(message: String) {
        // Sets both the message and the ERROR phase. dismissError later chooses which phase to
        // return to.
        _state.value = _state.value.copy(error = message, phase = Phase.ERROR)
    }
}
