/*
 * Starts one whole tracker program in a temporary data directory, shared by all tests, and drives
 * its /_template endpoints over HTTP to check the attach and image-tool dialogs. Setup writes a
 * Portuguese translation file and sets the custom-translations property only while the program
 * starts. Each test makes its own issue with a PNG attachment through the REST client. It then
 * calls dialog actions through a Browser and follows event paths taken from the returned script.
 * The PER_CLASS lifecycle lets the @BeforeAll and @AfterAll methods be instance methods that share
 * start, root and browser.
 */
package jetbrains.youtrack.imageTool

import com.jetbrains.bundle.start.startProgram
import com.jetbrains.bundle.start.BundleStart
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.CookieManager
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import javax.imageio.ImageIO
import jetbrains.mps.internationalization.runtime.SupportedLocales
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.rest.TrackerClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The attach and image-tool dialogs of the running tracker, under /_template, with their messages. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ImageToolJobsTest {
    /**
     * Created when the test instance is built, so it exists before startProgram runs, and
     * stopProgram deletes it with everything in it.
     */
    private val dataDir: Path = Files.createTempDirectory("image-tool")
    private lateinit var start: BundleStart
    private lateinit var root: TrackerClient
    private lateinit var browser: Browser

    /** A browser window of one user, sending its basic credentials and keeping its web session. */
    class Browser(private val base: String, login: String, password: String) {
        /**
         * The CookieManager keeps cookies between calls, so later calls stay in the session that
         * the first call opened.
         */
        private val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
        /**
         * Basic credentials go on every request, not only the first one.
         */
        private val auth = "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray())

        fun call(path: String, params: Map<String, String> = emptyMap(), method: String = "POST", language: String = "en"): HttpResponse<String> {
            // windowId w1 is added to every call and wins over any windowId in params, because the
            // right side of + overwrites. For example, params {attachment: 7} gives
            // attachment=7&windowId=w1, with each key and value URL-encoded.
            val query = (params + ("windowId" to "w1")).entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
            // No body is sent, even for POST, so every argument travels in the query string.
            // Accept-Language picks the locale that the message test checks.
            val request = HttpRequest.newBuilder(URI.create("$base/_template/$path?$query")).header("Authorization", auth)
                    .header("Accept-Language", language).method(method, HttpRequest.BodyPublishers.noBody()).build()
            return http.send(request, HttpResponse.BodyHandlers.ofString())
        }

        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
    }

    @BeforeAll
    fun startProgram() {
        // A pt_BR translation that holds only the Loading message, which the first test expects
        // when it asks for pt-BR.
        val custom = Files.createDirectories(dataDir.resolve("translations/pt_BR"))
        Files.writeString(custom.resolve("imageTool.properties"), "ImageToolDialog.Loading=Carregando...\n")
        // The property is set only around startup, and the finally block clears it even if startup
        // throws, so it does not stay set for the rest of the JVM.
        System.setProperty(SupportedLocales.CUSTOM_TRANSLATIONS_LOCATION, dataDir.resolve("translations").toString())
        try {
            start = startProgram(dataDir.resolve("data"))
        } finally {
            System.clearProperty(SupportedLocales.CUSTOM_TRANSLATIONS_LOCATION)
        }
        root = TrackerClient("http://localhost:${start.port}")
        browser = Browser(root.base, TrackerClient.ROOT, TrackerClient.ROOT_PASSWORD)
        // Root logs in before project IMG is created, and issueWithImage puts every test issue
        // into that project.
        assertEquals(200, root.login(TrackerClient.ROOT, TrackerClient.ROOT_PASSWORD).status)
        assertEquals(201, root.put("/admin/project/IMG", mapOf("projectName" to "Images", "projectLeadLogin" to TrackerClient.ROOT)).status)
    }

    @AfterAll
    fun stopProgram() {
        start.stop()
        // Runs after stop, so the program is no longer using the files being removed.
        dataDir.toFile().deleteRecursively()
    }

    private fun png(width: Int, height: Int): String {
        // A blank image of the given size, encoded as PNG and wrapped as a data URL. The tests
        // later read png(2, 1) back as width: 2, height: 1.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray())
    }

    /** A new issue with an attached 2 x 1 image "shot.png"; the issue's readable id and the attachment's id. */
    private fun issueWithImage(): Pair<String, String> {
        // The new issue's readable id is the last path segment of the Location header that the PUT
        // returns.
        val issue = root.put("/issue", mapOf("project" to "IMG", "summary" to "Screenshot")).header("Location")!!.substringAfterLast('/')
        val body = TrackerClient.JSON.writeValueAsString(mapOf("value" to png(2, 1), "name" to "shot.png"))
        assertTrue(root.send("POST", "/issue/$issue/base64img", body = body, contentType = "application/json").status < 300)
        // Takes the id of the first listed attachment, which is the image just posted, since the
        // issue is new.
        return issue to root.get("/issue/$issue/attachment").json["fileUrl"][0]["id"].asText()
    }

    /**
     * Finds the first path passed to callMethod that ends in /event. For example,
     * callMethod("X/methodCall_save" yields X/methodCall_save. The !! fails the test when there is
     * none.
     */
    private fun eventPath(script: String, event: String) = Regex("callMethod\\(\"([^\"]+/$event)\"").find(script)!!.groupValues[1]

    @Test
    fun `messages come from a bundled locale and from the custom translation directory`() {
        // de comes from a bundled locale, pt-BR from the file written in startProgram, and the
        // third call sends the default en.
        assertTrue(browser.call("ImageToolDialog", method = "GET", language = "de").body().contains("Wird geladen..."))
        assertTrue(browser.call("ImageToolDialog", method = "GET", language = "pt-BR").body().contains("Carregando..."))
        assertTrue(browser.call("ImageToolDialog", method = "GET").body().contains("Loading..."))
    }

    @Test
    fun `the attach dialog and the image tool render for an issue's attachment`() {
        val (_, attachment) = issueWithImage()
        val actions = browser.call("action/attachActions").body()
        assertTrue(actions.contains("id=\"attachFileDialog\"") && actions.contains("id=\"imageToolDialog\"") && actions.contains("new AttachActionsController"), actions)
        val show = browser.call("action/editImage", mapOf("attachment" to attachment)).body()
        // The size comes from the 2 x 1 PNG, and the image name loses its .png extension.
        assertTrue(show.contains("attachment: \"$attachment\", width: 2, height: 1") && show.contains("imageName: \"shot\""), show)
    }

    @Test
    fun `saving an edited image updates the attachment, renames it and sets its visibility`() {
        val (issue, attachment) = issueWithImage()
        // Made directly in the store inside a transaction, because the save event takes group
        // entity id strings.
        val group = TrackerStore.store.transactional { XdUserGroup.new { name = "Designers" }.entity.toIdString() }
        // The save event's path is read from the rendered dialog script, not built by hand.
        val save = eventPath(browser.call("action/editImage", mapOf("attachment" to attachment)).body(), "methodCall_save")
        // Each event argument is sent as __param__ followed by its name. An empty userIds string
        // is sent along with the one group.
        val saved = browser.call("event", mapOf("event" to save, "__param__resultDataUrl" to png(3, 2), "__param__imageName" to "edited",
                "__param__groupIds" to group, "__param__userIds" to ""))
        // After saving, the attachment carries the new name plus .png, the group as its
        // visibility, and the 3 x 2 size on the next render.
        assertEquals("commonController.attachmentChanged(\"$attachment\");", saved.body())
        val bean = root.get("/issue/$issue/attachment").json["fileUrl"][0]
        assertEquals("edited.png", bean["name"].asText())
        assertEquals("Designers", bean["group"].asText())
        assertTrue(browser.call("action/editImage", mapOf("attachment" to attachment)).body().contains("width: 3, height: 2"))
    }

    @Test
    fun `the callbacks of the attach actions tell the page the issue`() {
        val (issue, _) = issueWithImage()
        // The attach action takes the issue's entity id rather than its readable id, so the id is
        // looked up in the store.
        val id = TrackerStore.store.transactional { jetbrains.youtrack.persistent.XdIssue.findById(issue)!!.entity.toIdString() }
        val attach = browser.call("action/attach", mapOf("issue" to id, "type" to "ATTACH_IMAGE")).body()
        assertTrue(attach.startsWith("attachActionsController.attach(\"ATTACH_IMAGE\""), attach)
        val changed = "commonController.issueChanged(\"$id\");"
        // The issue's own callback and the default callback, when the default one is given the id
        // as i, both answer with the same issueChanged script.
        assertEquals(changed, browser.call("event", mapOf("event" to eventPath(attach, "methodCall_invokeCallback"))).body())
        val defaultCallback = eventPath(browser.call("action/attachActions").body(), "methodCall_invokeDefaultCallback")
        assertEquals(changed, browser.call("event", mapOf("event" to defaultCallback, "__param__i" to id)).body())
    }

    @Test
    fun `a user who may not change the attachment gets no image tool`() {
        val (_, attachment) = issueWithImage()
        // A fresh user made by root with only a password.
        assertEquals(201, root.put("/admin/user/viewer", mapOf("password" to "pw")).status)
        val viewer = Browser(root.base, "viewer", "pw")
        // The viewer gets 403 for the dialog and 404 for a save event posted by a literal path.
        assertEquals(403, viewer.call("action/editImage", mapOf("attachment" to attachment)).statusCode())
        assertEquals(404, viewer.call("event", mapOf("event" to "ImageToolDialog/methodCall_save")).statusCode())
    }
}
