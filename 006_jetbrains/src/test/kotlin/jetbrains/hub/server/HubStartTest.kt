package jetbrains.hub.server

import com.jetbrains.bundle.start.BundleStart
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The hub as the start hosts it at /hub: its REST API answers the admin made at first start, also after a restart. */
class HubStartTest {
    private val http = HttpClient.newHttpClient()

    private fun start(dataDir: java.nio.file.Path): BundleStart {
        val settings = Properties()
        settings.setProperty(BundleStart.PORT, "0")
        settings.setProperty(BundleStart.DATA_DIR, dataDir.toString())
        return BundleStart(settings, BundleStart.bundleParts()).also { it.start() }
    }

    private fun get(start: BundleStart, path: String, login: String? = null, password: String? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/hub/api/rest$path"))
        if (login != null) builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray()))
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    @Test
    fun `the admin of the first start reads itself before and after a restart, and a caller without credentials is refused`() {
        val dataDir = Files.createTempDirectory("hub-start")
        try {
            var start = start(dataDir)
            val me = get(start, "/users/me?fields=id,login", "admin", "PleaseChangeMyPassword1")
            assertEquals(200, me.statusCode(), me.body())
            assertTrue(me.body().contains("\"login\":\"admin\""), me.body())
            assertEquals(401, get(start, "/users/me").statusCode())
            assertEquals(401, get(start, "/users/me", "admin", "wrong").statusCode())
            start.stop()

            start = start(dataDir)
            val again = get(start, "/users/me?fields=id,login", "admin", "PleaseChangeMyPassword1")
            assertEquals(me.body(), again.body())
            start.stop()
        } finally {
            dataDir.toFile().deleteRecursively()
        }
    }
}
