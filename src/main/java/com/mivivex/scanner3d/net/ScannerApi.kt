/*
 * Wraps OkHttp into a client for a scanning server: requests get an optional Bearer token, JSON
 * replies are decoded, 401/403 become Unauthorized and other failures become IOException carrying
 * the server's detail text. It covers health, version and auth queries, Google sign-in and
 * sign-out, multipart image upload with progress, starting and polling jobs by jobId, and
 * downloading results and an APK. Every suspend call moves blocking OkHttp work onto
 * Dispatchers.IO.
 */
package com.mivivex.scanner3d.net

import com.mivivex.scanner3d.MAX_IMAGES
import com.mivivex.scanner3d.MIN_IMAGES
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * baseUrl and token are fixed at construction, so a new token needs a new instance.
 */
class ScannerApi(
    private val baseUrl: String,
    private val token: String? = null,
) {
    // ignoreUnknownKeys: vastausten tuntemattomat kentät ohitetaan.
    private val json = Json { ignoreUnknownKeys = true }

    // Pitkät luku- ja kirjoitusaikakatkaisut (ei callTimeoutia).
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(5, TimeUnit.MINUTES)
        .retryOnConnectionFailure(true)
        .build()

    private fun url(path: String) = baseUrl.trimEnd() + path

    // Lisää Bearer-tokenin, jos sellainen on annettu.
    private fun authorized(builder: Request.Builder): Request.Builder =
        if (token.isNullOrBlank()) builder else builder.header("Authorization", "Bearer $token")

    /** Request.Builder annetulle koko URL:lle, tarvittaessa Authorization-otsakkeella. */
    fun authorizedBuilder(fullUrl: String): Request.Builder =
        authorized(Request.Builder().url(fullUrl))

    /**
     * The body is read as text before the status check so error messages can use it, and use
     * closes the response on every path. Being reified lets decodeFromString pick the serializer
     * for T.
     */
    private inline fun <reified T> execute(request: Request): T {
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Auth failures are checked before isSuccessful so callers can catch Unauthorized
            // separately from other IOExceptions.
            if (resp.code == 401 || resp.code == 403) {
                throw Unauthorized(errorMessage(resp.code, body))
            }
            if (!resp.isSuccessful) throw IOException(errorMessage(resp.code, body))
            return json.decodeFromString<T>(body)
        }
    }

    private inline fun <reified T> get(path: String): T =
        execute(authorizedBuilder(url(path)).get().build())

    /**
     * A body {"detail":"Not found"} gives "Not found", and a non-primitive detail gives its JSON
     * text. An unparsable body, a missing or blank detail, or an empty body falls back to "HTTP
     * 404" for code 404.
     */
    private fun errorMessage(code: Int, body: String) =
        runCatching {
            // Virhe muodossa {"detail": "..."} – poimitaan detail.
            val element = json.parseToJsonElement(body)
            (element as? JsonObject)
                ?.get("detail")?.let { (it as? JsonPrimitive)?.content ?: it.toString() }?.trim()?.ifBlank { null }
        }.getOrNull() ?: "HTTP $code"

    /** Palvelin vastasi 401/403. */
    class Unauthorized(message: String) : IOException(message)

    /**
     * These get wrappers block inside execute, hence the switch to the IO dispatcher.
     */
    suspend fun health(): Health = withContext(Dispatchers.IO) { get("/api/health") }

    suspend fun authState(): AuthState = withContext(Dispatchers.IO) { get("/api/auth/me") }

    // --- Google-kirjautuminen: ID-token vaihdetaan palvelimen sessioon ---

    suspend fun signInWithGoogle(idToken: String): Session =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(
                GoogleLoginRequest.serializer(), GoogleLoginRequest(idToken),
            )
            // Built without authorizedBuilder, so no Authorization header is sent. The reply is
            // decoded as a Session.
            execute<Session>(
                Request.Builder().url(url("/api/auth/google"))
                    .post(body.toRequestBody("application/json".toMediaType())).build(),
            )
        }

    /** Pyytää palvelinta päättämään session. Virheet ohitetaan. */
    suspend fun signOut() {
        withContext(Dispatchers.IO) {
            // Any exception is swallowed and the status is never checked, so signOut never fails.
            runCatching {
                client.newCall(
                    authorizedBuilder(url("/api/auth/logout"))
                        .post(ByteArray(0).toRequestBody()).build(),
                ).execute().close()
            }
        }
    }

    suspend fun version(): VersionInfo = withContext(Dispatchers.IO) { get("/api/version") }

    /** Lähettää [images] palvelimelle; [onProgress] saa lähetyksen edistymisen. */
    suspend fun upload(images: List<File>, onProgress: (Float) -> Unit = {}): UploadResponse =
        withContext(Dispatchers.IO) {
            // These bounds throw IllegalArgumentException before any file is read or request sent.
            require(images.size >= MIN_IMAGES) { "Vähintään $MIN_IMAGES kuvaa vaaditaan" }
            require(images.size <= MAX_IMAGES) { "Maksimi $MAX_IMAGES kuvaa kerralla" }

            val jpeg = "image/jpeg".toMediaType()
            // Each file becomes a "files" part labelled image/jpeg whatever its real content.
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                images.forEach { f ->
                    addFormDataPart("files", f.name, f.asRequestBody(jpeg))
                }
            }.build()

            // The multipart body and onProgress are handed together to ProgressRequestBody.
            val countingBody = ProgressRequestBody(multipart, onProgress)
            execute(
                authorizedBuilder(url("/api/upload")).post(countingBody).build(),
            )
        }

    suspend fun process(jobId: String, mode: String = "", backdrop: Boolean = false) {
        withContext(Dispatchers.IO) {
            // Values are interpolated unencoded. jobId "abc" with defaults gives
            // "/api/process/abc?mode=&backdrop=false".
            val req = authorizedBuilder(url("/api/process/$jobId?mode=$mode&backdrop=$backdrop"))
                .post(ByteArray(0).toRequestBody())
                .build()
            // A successful reply's body is ignored. For 401/403 the message comes from an empty
            // body, so it is always "HTTP 401" or "HTTP 403".
            client.newCall(req).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) throw Unauthorized(errorMessage(resp.code, ""))
                if (!resp.isSuccessful) throw IOException(errorMessage(resp.code, resp.body?.string().orEmpty()))
            }
        }
    }

    suspend fun status(jobId: String): JobStatus =
        withContext(Dispatchers.IO) { get("/api/status/$jobId") }

    suspend fun downloadResult(jobId: String, filename: String, target: File): File =
        withContext(Dispatchers.IO) {
            // filename is appended to the path as given.
            val req = authorizedBuilder(url("/api/result/$jobId/$filename")).get().build()
            client.newCall(req).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) throw Unauthorized(errorMessage(resp.code, ""))
                if (!resp.isSuccessful) throw IOException(errorMessage(resp.code, ""))
                val body = resp.body ?: throw IOException("")
                val input = body.byteStream()
                // The body is streamed straight into target, replacing any existing content.
                target.outputStream().use { output -> input.copyTo(output) }
            }
            target
        }

    /**
     * Lataa APK ensin .part-tiedostoon ja siirtää sen sitten [target]-nimelle.
     * [onProgress] saa edistymisen välillä 0f..1f, kun koko on tiedossa.
     */
    suspend fun downloadApk(url: String, target: File,
                             onProgress: (Float) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            // The full url is used as is and no Authorization header is added.
            val req = Request.Builder().url(url).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException(errorMessage(resp.code, ""))
                val body = resp.body ?: throw IOException("")
                // contentLength is -1 when unknown, which turns off both progress reports and the
                // size check below.
                val total = body.contentLength()
                val part = File(target.parentFile, target.name + ".part")
                target.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var read = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            read += n
                            // For example, 32768 bytes read out of 65536 reports 0.5.
                            if (total > 0) onProgress((read.toFloat() / total).coerceIn(0f, 1f))
                        }
                        // Katkaistu lataus ei muutu hiljaa “valmiiksi” APK:ksi:
                        // kokotarkistus ennen nimeksi siirtoa.
                        if (total > 0 && read != total) {
                            throw IOException("Lataus jäi kesken ($read/$total")
                        }
                    }
                }
                // If renameTo fails, the .part file is copied over target and then deleted.
                if (!part.renameTo(target)) {
                    part.copyTo(target, overwrite = true); part.delete()
                }
            }
            target
        }

    /** Suhteellinen apkUrl liitetään baseUrliin, täydellinen palautetaan sellaisenaan. */
    fun apkDownloadUrl(info: VersionInfo): String =
        if (info.apkUrl.startsWith("http")) info.apkUrl else url(info.apkUrl)
}
