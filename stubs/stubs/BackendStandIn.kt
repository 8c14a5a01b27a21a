/*
 * Every request is handled under a lock on the instance and matched on its path with the first
 * segment dropped. Health, version, APK and the auth routes answer before the session check, so
 * only upload, process, status and result can get 401. Upload stores the multipart parts by file
 * name as job1, job2 and so on. Process sets the poll count to 0, and each status call then moves
 * one step, with progress 25, 50 and 75. The fourth call reports done at 100 and writes the
 * results. When failStep is set, the second call already reports failed.
 */
package stubs

import java.net.InetAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the 3D-scanning backend, a server that can't be had here. It serves on 127.0.0.1
 * and a free port every endpoint that ScannerApi calls: it keeps each job's uploaded photos, moves
 * a processed job through its steps to done over a few polls and writes result files computed
 * from the photos; it turns a Google ID token of [ID_TOKEN_PREFIX] + email into a session, and
 * with [authRequired] answers 401 without a live session. The run sets the fields below.
 */
class BackendStandIn(var authRequired: Boolean = false) : Dispatcher() {
    /** Latest app version offered; [apk] non-null makes it available at a relative URL. */
    var latest = "0.0.1"
    var apk: ByteArray? = null
    /** Accounts whose Google sign-in is accepted. */
    val allowed = mutableSetOf<String>()
    /** A processed job fails at this step instead of finishing, when set. */
    var failStep: String? = null
    /** This many next status requests answer 500. */
    var statusErrors = 0

    class Job(val files: List<Pair<String, ByteArray>>) {
        var mode = ""
        var backdrop = false
        var polls = -1
        val results = linkedMapOf<String, ByteArray>()
    }

    val jobs = linkedMapOf<String, Job>()
    private val sessions = mutableMapOf<String, String>()
    private val server = MockWebServer()
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start() = apply {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val path = url.pathSegments.drop(1)
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val email = sessions[token]
        when {
            path == listOf("health") ->
                json("""{"status":"ok","version":"1.0.0","mesh_support":true,"mesh_backend":"stand-in"}""")
            path == listOf("version") -> json(buildJsonObject {
                put("latest", latest); put("apk_available", apk != null); put("apk_url", "/api/apk")
            })
            path == listOf("apk") -> apk?.let { MockResponse().setBody(Buffer().write(it)) } ?: error(404)
            path == listOf("auth", "me") -> json(buildJsonObject {
                put("auth_required", authRequired); put("signed_in", email != null); put("email", email.orEmpty())
            })
            path == listOf("auth", "google") -> {
                val idToken = Json.parseToJsonElement(request.body.readUtf8()).jsonObject["id_token"]!!.jsonPrimitive.content
                val account = idToken.removePrefix(ID_TOKEN_PREFIX)
                if (!idToken.startsWith(ID_TOKEN_PREFIX) || account !in allowed) return error(403)
                val session = UUID.randomUUID().toString()
                sessions[session] = account
                json(buildJsonObject { put("token", session); put("email", account) })
            }
            path == listOf("auth", "logout") -> { sessions.remove(token); json("{}") }
            authRequired && email == null -> error(401)
            path == listOf("upload") -> {
                val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
                val files = mutableListOf<Pair<String, ByteArray>>()
                MultipartReader(request.body, boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val name = part.headers["Content-Disposition"]!!.substringAfter("filename=\"").substringBefore('"')
                        files += name to part.body.readByteArray()
                    }
                }
                val id = "job${jobs.size + 1}"
                jobs[id] = Job(files)
                json("""{"job_id":"$id","image_count":${files.size}}""")
            }
            path.size == 2 && path[0] == "process" -> {
                val job = jobs[path[1]] ?: return error(404)
                job.mode = url.queryParameter("mode").orEmpty()
                job.backdrop = url.queryParameter("backdrop") == "true"
                job.polls = 0
                json("""{"job_id":"${path[1]}","status":"queued"}""")
            }
            path.size == 2 && path[0] == "status" -> {
                val job = jobs[path[1]] ?: return error(404)
                if (statusErrors > 0) { statusErrors--; return error(500) }
                status(path[1], job)
            }
            path.size == 3 && path[0] == "result" ->
                jobs[path[1]]?.results?.get(path[2])?.let { MockResponse().setBody(Buffer().write(it)) } ?: error(404)
            else -> error(404)
        }
    }

    private fun status(id: String, job: Job): MockResponse {
        if (job.polls < 0) return json("""{"job_id":"$id","status":"uploaded","image_count":${job.files.size}}""")
        val step = STEPS.getOrNull(job.polls)
        job.polls++
        val (state, stepText) = when {
            step == null -> "done" to "Valmis"
            failStep != null && job.polls > 1 -> "failed" to failStep!!
            else -> "processing" to step
        }
        if (state == "done" && job.results.isEmpty()) writeResults(job)
        return json(buildJsonObject {
            put("job_id", id); put("status", state); put("step", stepText)
            put("progress", if (state == "done") 100 else job.polls * 100 / (STEPS.size + 1))
            put("image_count", job.files.size)
            putJsonArray("result_files") { job.results.keys.forEach { add(JsonPrimitive(it)) } }
        })
    }

    /** A model listing the photos it was made of, and a report of the run. */
    private fun writeResults(job: Job) {
        job.results["model.obj"] = buildString {
            append("# mode=${job.mode} backdrop=${job.backdrop}\n")
            job.files.forEachIndexed { i, (name, bytes) -> append("# $name ${bytes.size}\nv $i 0 0\n") }
        }.toByteArray()
        job.results["report.txt"] = "images=${job.files.size}\nplates=${job.files.count { it.first.startsWith("plate_") }}\n".toByteArray()
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int) = json("""{"detail":"stand-in: HTTP $code"}""").setResponseCode(code)

    companion object {
        const val ID_TOKEN_PREFIX = "stand-in-id-token:"
        private val STEPS = listOf("Kuvien kohdistus", "Pistepilvi", "Verkkomalli")
    }
}
