/*
 * Sends HTTP requests to a tracker server at base and wraps each reply in an Answer of status,
 * body and headers. Tracker calls go through send, which puts "/rest" before the path, builds the
 * query string from the parameters and adds Basic credentials when the client has them. get, put,
 * post, delete, login and upload only fill in its arguments. postToHub and download build their
 * own requests but share the same HttpClient, whose CookieManager sends cookies from earlier
 * replies with later requests.
 */
package jetbrains.youtrack.rest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.CookieManager
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** Talks to the tracker's old REST API as one user (by session, or Basic [credentials] on each call). */
class TrackerClient(val base: String, private val credentials: String? = null) {
    private val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()

    class Answer(val status: Int, val body: String, val headers: Map<String, List<String>>) {
        // Parses the body again on every read, so malformed JSON throws here rather than in send.
        val json: JsonNode get() = JSON.readTree(body)
        // Header names match regardless of case; gives the first value, or null when the header is
        // absent.
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    fun send(method: String, path: String, params: Map<String, String?> = emptyMap(), body: String? = null,
             contentType: String? = null, accept: String = "application/json"): Answer {
        // Parameters with null values are dropped and the rest are form-encoded, so mapOf("q" to
        // "a b", "x" to null) gives "q=a+b".
        val query = params.filterValues { it != null }.entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v!!) }
        val builder = HttpRequest.newBuilder(URI.create(base + "/rest" + path + (if (query.isEmpty()) "" else "?$query")))
                .header("Accept", accept)
                .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
        contentType?.let { builder.header("Content-Type", it) }
        // Blocks until the whole body is read. Error statuses such as 404 come back as an Answer,
        // while connection failures throw.
        val response = http.send(builder.basic().build(), HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body(), response.headers().map())
    }

    fun get(path: String, params: Map<String, String?> = emptyMap()) = send("GET", path, params)
    fun put(path: String, params: Map<String, String?> = emptyMap()) = send("PUT", path, params)
    fun post(path: String, params: Map<String, String?> = emptyMap()) = send("POST", path, params)
    fun delete(path: String) = send("DELETE", path)

    /**
     * Login and password travel as query parameters of a POST with no body.
     */
    fun login(login: String, password: String): Answer = post("/user/login", mapOf("login" to login, "password" to password))

    /** Sends one file as multipart form data. */
    fun upload(path: String, fileName: String, content: String, params: Map<String, String?> = emptyMap()): Answer {
        val boundary = "----tracker-test-boundary"
        // The content goes in unescaped between the boundary lines.
        val body = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
                "Content-Type: text/plain\r\n\r\n$content\r\n--$boundary--\r\n"
        return send("POST", path, params, body, "multipart/form-data; boundary=$boundary")
    }

    /** Posts JSON to the hub's REST API of the same program as the hub's administrator. */
    fun postToHub(path: String, json: String): Answer {
        // Uses /hub/api/rest instead of /rest and always sends ROOT's credentials, never this
        // client's.
        val request = HttpRequest.newBuilder(URI.create("$base/hub/api/rest$path")).header("Content-Type", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$ROOT:$ROOT_PASSWORD".toByteArray()))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body(), response.headers().map())
    }

    /**
     * Takes a full URL rather than a path under base, and gives the body whatever the status.
     */
    fun download(url: String): String =
            http.send(HttpRequest.newBuilder(URI.create(url)).GET().basic().build(), HttpResponse.BodyHandlers.ofString()).body()

    /** The request with this client's Basic credentials, when it has some. */
    private fun HttpRequest.Builder.basic() =
            apply { credentials?.let { header("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) } }

    companion object {
        val JSON = ObjectMapper()
        /** The tracker's administrator: the hub's, with the password the hub gives it at its first start. */
        const val ROOT = "admin"
        const val ROOT_PASSWORD = "PleaseChangeMyPassword1"

        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
    }
}
