/*
 * Runs the admin console's HTTP API end to end against a running bundle, with a second program
 * process acting as the external hub. The setup starts that process on a free port, writes conf
 * files so the bundle comes up on that hub with a leftover migration, starts the bundle and reads
 * the console's token. The tests run in @Order because each one builds on the state the earlier
 * ones leave: order 3 switches back to the built-in hub, which orders 6 and 7 need, and order 9
 * runs last because it locks out every token.
 */
package com.jetbrains.bundle.awc

import com.jetbrains.bundle.awc.service.MigrationServicesProvider
import com.jetbrains.bundle.awc.service.impl.actions.ValidateBeforeSwitchExternalHubAction
import com.jetbrains.bundle.awc.service.impl.actions.startBehindLicenceCheck
import com.jetbrains.bundle.hub_client.util.validation.DefaultServiceClientFactory
import com.jetbrains.bundle.start.AdminConsole
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.WizardParameters
import com.jetbrains.bundle.start.addHubUser
import com.jetbrains.bundle.start.awaitProgram
import com.jetbrains.bundle.start.startProgramProcess
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Properties
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.web.context.ContextLoader

/**
 * The admin console as the start hosts it (/awc/api). The external hub is a second instance of the
 * program, in its own JVM (a hub keeps its state in statics), on its own port and data directory.
 * The bundle starts using that hub (as if switched to it earlier) and with a migration left over
 * from an earlier run; it switches back, then migrates its built-in hub to that one, behind the
 * licence checks that refuse that hub (it has no key).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AdminConsoleTest {
    private val http = HttpClient.newHttpClient()
    /**
     * Every directory made by tempDir is kept here so that stop can delete them all.
     */
    private val dirs = ArrayList<File>()
    private lateinit var start: BundleStart
    private lateinit var external: Process
    private lateinit var externalUrl: String
    private lateinit var conf: File
    private lateinit var token: String

    private fun tempDir() = Files.createTempDirectory("awc").toFile().also { dirs.add(it) }

    @BeforeAll
    fun start() {
        // Binding port 0 lets the OS pick a free port, and the socket is closed right away so the
        // external program can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        externalUrl = "http://localhost:$port/hub"
        val externalDir = tempDir()
        // The process is only started here; each test that calls it first waits for it through
        // awaitExternal.
        external = startProgramProcess(port, externalDir)
        val settings = Properties()
        // Port 0 lets the bundle pick a free port, and tests read the real one through start.port.
        settings.setProperty(BundleStart.PORT, "0")
        settings.setProperty(BundleStart.DATA_DIR, tempDir().path)
        start = BundleStart(settings, BundleStart.bundleParts())
        // conf/internal is created before the start so that the two files below are there when the
        // console reads them.
        conf = File(WizardParameters(start).confDirectory, "internal").apply { mkdirs() }
        // With hub-url set, the console's init points the tracker at the external hub, so the
        // bundle starts already switched to it.
        File(conf, "admin-console.properties").writeText("hub-url=$externalUrl\n")
        // A migration with id "earlier" is left here, and order 2 expects to find it moved among
        // the backed-up migrations.
        File(conf, "hub-migration.properties").writeText("externalHubUrl=$externalUrl\nexternalHubMigrationId=earlier\n")
        start.start()
        // This separate AdminConsole works over the same conf directory, and its init loads the
        // token from admin-console.properties, making and saving one if none is there.
        token = AdminConsole(start).apply { init() }.token
    }

    @AfterAll
    fun stop() {
        // The bundle stops first, and waitFor lets the external process end before its data
        // directory is deleted.
        start.stop()
        external.destroy()
        external.waitFor()
        dirs.forEach { it.deleteRecursively() }
    }

    /**
     * The token goes in as the awcToken query parameter, joined with "&" when the path already has
     * a query. For example, "/hub/external/validate?url=x" with token t becomes
     * ".../awc/api/hub/external/validate?url=x&awcToken=t". A null token sends no parameter, and
     * the body is sent only when given.
     */
    private fun call(method: String, path: String, body: String? = null, token: String? = this.token): HttpResponse<String> {
        val query = token?.let { (if ('?' in path) "&" else "?") + "awcToken=$it" } ?: ""
        val request = HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/awc/api$path$query"))
            .header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Checks the status code and that the body contains the part, and gives the body as the
     * failure message.
     */
    private fun assertAnswer(status: Int, part: String, response: HttpResponse<String>) {
        assertEquals(status, response.statusCode(), response.body())
        assertTrue(response.body().contains(part), response.body())
    }

    /**
     * The port comes from externalUrl, which is the port that start bound.
     */
    private fun awaitExternal() = awaitProgram(external, URI.create(externalUrl).port)

    @Test
    @Order(0)
    fun `a login at the tracker is checked at the external hub the product was switched to`() {
        // This runs before order 3 switches back to the built-in hub. The user exists only in the
        // external hub, so a 200 for the right password shows that the tracker checks logins
        // there.
        awaitExternal()
        addHubUser(externalUrl, "outsider", "outside-secret")
        fun login(password: String) = http.send(HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/rest/user/login?login=outsider&password=$password"))
            .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode()
        assertEquals(200, login("outside-secret"))
        assertEquals(403, login("wrong"))
    }

    @Test
    @Order(1)
    fun `the product state answers without a token, the token is checked`() {
        // Product state is the one route called without a token.
        assertAnswer(200, "\"productName\":\"youtrack\"", call("GET", "/product/state", token = null))
        assertAnswer(200, "\"defaultServiceUrl\":\"http://localhost:${start.port}/\"", call("GET", "/product/state", token = null))
        // checkAuth answers 200 only for the right token.
        assertEquals(200, call("GET", "/checkAuth").statusCode())
    }

    @Test
    @Order(2)
    fun `a migration left from an earlier run is put aside at the start`() {
        // The route answers 404 because the migration left in hub-migration.properties was put
        // aside at the start.
        assertEquals(404, call("GET", "/hub/migration").statusCode())
        assertFalse(File(conf, "hub-migration.properties").exists())
        // single() requires exactly one backed-up file, and that file must be the one written in
        // start.
        assertTrue(File(conf, "migrations").listFiles()!!.single().readText().contains("externalHubMigrationId=earlier"))
    }

    @Test
    @Order(3)
    fun `the product switches back from the external hub to the built-in one, and not again`() {
        // Before the switch, the console still reports the external hub the bundle started on.
        assertAnswer(200, "\"url\":\"$externalUrl\"", call("GET", "/hub/info"))
        // A null url asks for the built-in hub.
        assertEquals(200, call("POST", "/hub/external/switch", """{"url":null}""").statusCode())
        val info = call("GET", "/hub/info").body()
        assertTrue(info.contains("\"url\":\"http://localhost:${start.port}/hub\"") && info.contains("\"internal\":true"), info)
        assertTrue(info.contains("\"running\":true") && info.contains("\"relinkToExternalHubAllowed\":true"), info)
        // A second switch to the built-in hub is refused, and going back to the external hub is
        // refused unless it goes through a migration.
        assertAnswer(400, "already used", call("POST", "/hub/external/switch", """{"url":null}"""))
        assertAnswer(400, "without Hub-to-Hub migration", call("POST", "/hub/external/switch", """{"url":"$externalUrl"}"""))
    }

    @Test
    @Order(4)
    fun `certificates of the trust keystore are added, listed, read and removed`() {
        // The JDK's cacerts file is opened with a null password, and its first certificate serves
        // as a certificate to add.
        val jdkStore = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null as CharArray?)
        val certificate = jdkStore.getCertificate(jdkStore.aliases().nextElement()) as X509Certificate
        val der = Base64.getEncoder().encodeToString(certificate.encoded)
        val added = call("POST", "/hub/external/certificates/", """{"base64Der":"$der"}""").body()
        // The fingerprint from the add answer is the key for reading and deleting the certificate
        // later.
        val fingerprint = Regex("\"fingerprintSHA1\":\"([^\"]+)\"").find(added)!!.groupValues[1]
        assertAnswer(200, fingerprint, call("GET", "/hub/external/certificates/"))
        assertAnswer(200, der, call("GET", "/hub/external/certificates/$fingerprint"))
        assertEquals(200, call("DELETE", "/hub/external/certificates/$fingerprint").statusCode())
        // After the delete, the same fingerprint gives 404.
        assertAnswer(404, "not found", call("GET", "/hub/external/certificates/$fingerprint"))
    }

    @Test
    @Order(5)
    fun `an external hub that does not know the bundle's service is refused`() {
        awaitExternal()
        // The bundle's service is registered in the external hub only at order 8, so both the GET
        // and POST forms refuse that hub here. The POST form's trailing slash gets the same
        // answer.
        assertAnswer(400, "is not registered in the hub", call("GET", "/hub/external/validate?url=$externalUrl"))
        assertAnswer(400, "is not registered in the hub", call("POST", "/hub/external/validate", """{"url":"$externalUrl/"}"""))
    }

    /**
     * Calls the external hub's REST API directly, signed in as its admin with basic auth.
     */
    private fun callExternal(method: String, path: String, body: String? = null): HttpResponse<String> = http.send(
        HttpRequest.newBuilder(URI.create("$externalUrl/api/rest$path")).header("Content-Type", "application/json")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:PleaseChangeMyPassword1".toByteArray()))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString())

    /**
     * Polls the migration status every 200 ms for up to 60 s. It returns the last body whether the
     * status was reached or the time ran out, so the caller checks that body itself.
     */
    private fun awaitStatus(status: String): String {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            val body = call("GET", "/hub/migration/status").body()
            if (body.contains("\"status\":\"$status\"") || System.currentTimeMillis() > deadline) return body
            Thread.sleep(200)
        }
    }

    /**
     * This is a getter, so the JSON is built when a test uses it, after start has set externalUrl.
     * A plain initializer would read the lateinit before it is set.
     */
    private val prepare get() = """{"externalHubUrl":"$externalUrl","userLogin":"admin","userPassword":"PleaseChangeMyPassword1","redirectUri":"$externalUrl"}"""

    /**
     * Looks up the console's Spring bean from the web context running in this JVM, and only does
     * so when a test asks for it.
     */
    private val migrationServices get() = ContextLoader.getCurrentWebApplicationContext()!!.getBean(MigrationServicesProvider::class.java)

    @Test
    @Order(6)
    fun `the migration's start refuses an external hub without a licence`() {
        // Prepare verifies the bundle's service in the external hub, but start is refused because
        // that hub has no licence.
        assertAnswer(200, "\"serviceVerified\":true", call("POST", "/hub/migration/prepare", prepare))
        assertAnswer(400, "does not allow data migration", call("POST", "/hub/migration/start", """{"confirmed":true}"""))
        assertEquals(200, call("DELETE", "/hub/migration").statusCode())
    }

    @Test
    @Order(7)
    fun `behind the licence check, a migration is cancelled, then the built-in hub goes to the external hub, whose merge the licence refuses`() {
        // With no migration, start, status and finish answer 404, while delete still answers 200.
        assertEquals(404, call("POST", "/hub/migration/start", """{"confirmed":true}""").statusCode())
        assertEquals(404, call("GET", "/hub/migration/status").statusCode())
        assertEquals(404, call("POST", "/hub/migration/finish").statusCode())
        assertEquals(200, call("DELETE", "/hub/migration").statusCode())
        assertAnswer(400, "externalHubUrl is required", call("POST", "/hub/migration/prepare", "{}"))
        // Prepares the migration and sees the licence refusal. Then startBehindLicenceCheck moves
        // the migration on and makes the built-in hub read-only, so the next start carries on to
        // the backup and upload. It returns the import id that the external hub was given.
        fun prepareAndStart(): String {
            assertAnswer(200, "\"serviceVerified\":true", call("POST", "/hub/migration/prepare", prepare))
            assertEquals(400, call("POST", "/hub/migration/start", """{"confirmed":true}""").statusCode())
            startBehindLicenceCheck(migrationServices)
            assertEquals(200, call("POST", "/hub/migration/start", """{"confirmed":true}""").statusCode())
            return Regex("\"externalHubMigrationId\":\"([^\"]+)\"").find(call("GET", "/hub/migration").body())!!.groupValues[1]
        }
        val cancelled = prepareAndStart()
        // A write to the built-in hub must fail while the migration holds it read-only.
        assertTrue(runCatching { legacyTransactional { XdUserGroup.new("Written while migrating") } }.isFailure, "the built-in hub is read-only")
        assertEquals(200, call("DELETE", "/hub/migration").statusCode())
        // Cancelling also removes the import from the external hub, so asking for it there gives
        // 404.
        assertEquals(404, callExternal("GET", "/imports/$cancelled").statusCode())
        legacyTransactional { XdUserGroup.new("Importers") } // the built-in hub takes writes again
        val id = prepareAndStart()
        // Waits for the external import's resolve phase before asking that hub to merge.
        assertTrue(awaitStatus("resolve").contains("\"status\":\"resolve\""))
        assertEquals(200, callExternal("POST", "/imports/$id/merge").statusCode())
        // The merge fails for want of a licence, so finish, which needs status 'done', is refused.
        assertTrue(awaitStatus("failed").contains("No licence is set"))
        assertAnswer(400, "in status 'done' only", call("POST", "/hub/migration/finish"))
        assertEquals(200, call("DELETE", "/hub/migration").statusCode())
        assertAnswer(200, "\"internal\":true", call("GET", "/hub/info"))
    }

    @Test
    @Order(8)
    fun `the switch's check refuses an external hub without a licence that knows the bundle's service`() {
        // Registers the bundle's service in the external hub with the wizard's own id and secret.
        // The validate call then gets past the "not registered" check to the licence check.
        val wizard = WizardParameters(start).create()
        val (id, secret) = listOf("id", "secret").map { wizard["jetbrains.bundle.hub-service-$it"]!! }
        assertEquals(200, callExternal("POST", "/services", """{"id":"$id","secret":"$secret","name":"Bundle"}""").statusCode())
        assertAnswer(400, "does not allow data migration", call("GET", "/hub/external/validate?url=$externalUrl"))
        // Calling getAndValidateExternalHubHomeUrl directly checks the part that answers with the
        // hub's URL. For this hub, that URL is externalUrl.
        val behindCheck = ValidateBeforeSwitchExternalHubAction(externalUrl, migrationServices, false)
        assertEquals(externalUrl, behindCheck.getAndValidateExternalHubHomeUrl(externalUrl, DefaultServiceClientFactory(id, secret), id).hubUrl)
    }

    @Test
    @Order(9)
    fun `each job refuses a wrong token, and after five refusals any token for a while`() {
        val jobs = listOf("GET /checkAuth", "GET /hub/info", "GET /hub/external/validate?url=$externalUrl", "POST /hub/external/validate",
            "POST /hub/external/switch", "GET /hub/external/certificates/", "POST /hub/external/certificates/", "GET /hub/external/certificates/x",
            "DELETE /hub/external/certificates/x", "GET /hub/migration", "DELETE /hub/migration", "POST /hub/migration/prepare",
            "POST /hub/migration/start", "GET /hub/migration/status", "POST /hub/migration/finish")
        // Of the fifteen calls with a wrong token, indexes 0 to 4 get "Invalid token" and every
        // later one gets "Too many failed".
        jobs.forEachIndexed { i, job ->
            val (method, path) = job.split(" ")
            assertAnswer(403, if (i < 5) "Invalid token" else "Too many failed", call(method, path, "{}", "wrong"))
        }
        // After that, even the right token is refused.
        assertAnswer(403, "Too many failed", call("GET", "/checkAuth"))
    }
}
