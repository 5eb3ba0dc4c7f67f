/*
 * Starts the bundle twice on one temporary data directory and drives the hub's REST API over HTTP
 * in between. The check is that the admin made at the first start, and a user it creates, are
 * still there after the restart. Each request is built against the port of the start that is
 * running at that moment. The test owns the directory and deletes it in finally, even when an
 * assertion fails.
 */
package jetbrains.hub.server

import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.startProgram
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The hub as the start hosts it at /hub: its REST API answers the admin made at first start, also after a restart. */
class HubStartTest {
    private val http = HttpClient.newHttpClient()

    private fun start(dataDir: java.nio.file.Path): BundleStart {
        return startProgram(dataDir)
    }

    /**
     * A JSON body turns the request into a POST with a JSON content type, and no body leaves it a
     * GET. Credentials go out as HTTP Basic only when a login is given, so the refused calls can
     * simply leave them out.
     */
    private fun call(start: BundleStart, path: String, login: String? = null, password: String? = null, json: String? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/hub/api/rest$path"))
        if (json != null) builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
        if (login != null) builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    @Test
    fun `the admin of the first start reads itself and creates a user that is listed after a restart, and a caller without credentials is refused`() {
        val dataDir = Files.createTempDirectory("hub-start")
        try {
            // This is a var because the second start reassigns it; the port is read per call, so
            // the same client serves both starts.
            var start = start(dataDir)
            val me = call(start, "/users/me?fields=id,login", "admin", "PleaseChangeMyPassword1")
            assertEquals(200, me.statusCode(), me.body())
            assertTrue(me.body().contains("\"login\":\"admin\""), me.body())
            // Both a call without credentials and a wrong password must answer 401, not a body.
            assertEquals(401, call(start, "/users/me").statusCode())
            assertEquals(401, call(start, "/users/me", "admin", "wrong").statusCode())
            val jane = call(start, "/users?fields=id,login", "admin", "PleaseChangeMyPassword1", """{"login":"jane","name":"Jane Doe"}""")
            assertTrue(jane.body().contains("\"login\":\"jane\""), jane.body())
            start.stop()

            // This second start reuses the same data directory. Comparing the whole body below
            // shows that the admin kept its id as well as its login.
            start = start(dataDir)
            val again = call(start, "/users/me?fields=id,login", "admin", "PleaseChangeMyPassword1")
            assertEquals(me.body(), again.body())
            val users = call(start, "/users?fields=login", "admin", "PleaseChangeMyPassword1").body()
            // A total of 2 means the admin plus jane, so the user created before the stop was
            // persisted.
            assertTrue(users.contains("\"total\":2") && users.contains("jane"), users)
            assertTrue(call(start, "/roles?fields=key", "admin", "PleaseChangeMyPassword1").body().contains("system-admin"))
            assertEquals(404, call(start, "/users/no-such-user", "admin", "PleaseChangeMyPassword1").statusCode())
            start.stop()
        } finally {
            // This is Kotlin's recursive delete, which runs after both stops or after any failure
            // in between.
            dataDir.toFile().deleteRecursively()
        }
    }
}
