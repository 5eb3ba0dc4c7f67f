/*
 * Drives a hub backup through the import REST API of a second, running hub. The @BeforeAll method
 * starts a source program in a process of its own on a free port, creates a user, gives it a
 * project role and removes it, asks for a backup, polls until the backup is no longer in progress
 * and keeps the newest archive. Only after that does it start the target in this JVM, so the tests
 * can reach the target's beans and store directly. The tests run in their @Order numbers and share
 * the target's state: test 2 finds the import that test 1 left failed, and tests 3 and 4 upload
 * the same archive again. Every temp directory is collected in dirs and deleted after the target
 * stops.
 */
package jetbrains.jetpass.hub2hub

import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.awaitProgram
import com.jetbrains.bundle.start.startProgram
import com.jetbrains.bundle.start.startProgramProcess
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.conflicts.DataMerger
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.restore
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/**
 * The hub's import of another hub's backup, from the running program: a first instance of the program, in a JVM of its
 * own (a hub keeps its state in statics), makes its data and its backup through its REST API; a second one imports it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class HubImportTest {
    private val http = HttpClient.newHttpClient()
    /**
     * Holds every directory that tempDir creates, so that stop can delete all of them, the
     * source's directory included.
     */
    private val dirs = ArrayList<File>()
    /**
     * The newest backup file of the source hub; setup sets it and each import test uploads it.
     */
    private lateinit var archive: File
    /**
     * The target hub, started in this JVM once the source process has ended; call sends its
     * requests to this hub's port unless it is given another port.
     */
    private lateinit var target: BundleStart

    private fun tempDir() = Files.createTempDirectory("hub-import").toFile().also { dirs.add(it) }

    @BeforeAll
    fun `a first hub, in a program of its own, makes a user, gives it a project role and takes it away, and backs its database up`() {
        // Binding port 0 picks a free port, and the socket is closed at once so that the source
        // program can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val dir = tempDir()
        val source = startProgramProcess(port, dir)
        try {
            awaitProgram(source, port)
            // Posting JSON creates the user; the id from the response names it in the role calls
            // below.
            val jane = read(call("/users?fields=id", """{"login":"jane","name":"Jane Doe"}""", port = port))["id"].asText()
            // Takes the project from the admin's own first project role, so the test needs no
            // project of its own.
            val project = read(call("/users/me/projectroles?fields=project(id)", port = port))["projectroles"][0]["project"]["id"].asText()
            // Picks the role whose key is system-admin; first throws if the list has no such role.
            val role = read(call("/roles?fields=id,key", port = port))["roles"].first { it["key"].asText() == "system-admin" }["id"].asText()
            val given = read(call("/users/$jane/projectroles?fields=id", """{"role":{"id":"$role"},"project":{"id":"$project"}}""", port = port))["id"].asText()
            // Removing the role again leaves a backup in which the role was both given and taken
            // away, which test 3 checks the merge against.
            assertEquals(200, call("/users/$jane/projectroles/$given", method = "DELETE", port = port).statusCode())
            assertEquals(200, call("/settings/backupData", method = "POST", port = port).statusCode())
            // Polls every 200 ms while the backup status says it is in progress. path yields a
            // missing node whose asBoolean is false, so a response without a status also ends the
            // loop.
            while (read(call("/settings?fields=backupSettings(status(inProgress))&\$top=1", port = port))["settings"][0].path("backupSettings").path("status").path("inProgress").asBoolean()) Thread.sleep(200)
            // Takes the file changed last in the backups folder; both !! throw if the folder is
            // missing or empty.
            archive = File(dir, "hub/backups").listFiles()!!.maxByOrNull { it.lastModified() }!!
        } finally {
            // The source is destroyed and awaited even when a step fails, and always before the
            // target starts, so the two hubs never run at once.
            source.destroy()
            source.waitFor()
        }
        target = startProgram(tempDir().toPath())
    }

    @AfterAll
    fun stop() {
        // Stops the target first, then deletes every collected directory.
        target.stop()
        dirs.forEach { it.deleteRecursively() }
    }

    /**
     * Sends one request to the REST API as the admin user with Basic auth. The body is chosen in
     * this order: a file is posted as octet-stream, otherwise JSON is posted, otherwise the given
     * method is used without a body; with none of them the request is a GET. The port defaults to
     * the target's, which is why setup passes the source's port.
     */
    private fun call(path: String, json: String? = null, method: String? = null, body: File? = null, port: Int = target.port): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create("http://localhost:$port/hub/api/rest$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:PleaseChangeMyPassword1".toByteArray()))
        when {
            body != null -> builder.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofFile(body.toPath()))
            json != null -> builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
            method != null -> builder.method(method, HttpRequest.BodyPublishers.noBody())
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Parses the body as a JSON tree without looking at the status.
     */
    private fun read(response: HttpResponse<String>) = ObjectMapper().readTree(response.body())

    /**
     * Posts the archive as a new import and fails the test, with the body as the message, unless
     * the answer is 200. The import id is the first "id" string value in the response.
     */
    private fun upload(): String {
        val created = call("/imports?hubUrl=http://localhost:1/hub", body = archive)
        assertEquals(200, created.statusCode(), created.body())
        return Regex("\"id\":\"([^\"]+)\"").find(created.body())!!.groupValues[1]
    }

    /**
     * Polls the import every 200 ms until its body names the phase or 60 s have passed. It returns
     * the last body in either case, so a caller that needs the phase checks the body itself, as
     * test 1 does.
     */
    private fun awaitPhase(id: String, phase: String): String {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            val body = call("/imports/$id").body()
            if (body.contains("\"name\":\"$phase\"") || System.currentTimeMillis() > deadline) return body
            Thread.sleep(200)
        }
    }

    /**
     * Runs the check in a read-only transaction of the target's store, which the in-JVM target
     * shares with the test.
     */
    private fun exists(check: () -> Boolean) = legacyTransactional(readonly = true) { check() }

    /**
     * The merge job's work with its licence check left out, called by the test: the check refuses every hub (the licence
     * library's stand-in verifies no key), so the merge is tried behind it.
     */
    private fun mergeBehindLicenceCheck(id: String) = SpringUtils.resolveBean(HubPrincipalManager::class.java, null).runAsRoot {
        // Resolves the migration and restores its report against the executors in one transaction;
        // the merge then runs after that transaction closes, still as root. Both !! throw if the
        // id has no migration or the migration has no report.
        val (executors, report) = legacyTransactional {
            val migration = XdHubMigration.resolve(id)!!
            ExecutorsContainer(migration.localJobExecutor, migration.remoteJobExecutor).let { it to migration.report!!.restore(it) }
        }
        DataMerger(executors, report).merge()
    }

    @Test
    @Order(1)
    fun `an import is uploaded, extracted and analysed, its conflicts resolved by default, and its merge ends with the licence refusal`() {
        val id = upload()
        // awaitPhase also returns on timeout, so this contains check is what fails if the resolve
        // phase never comes.
        assertTrue(awaitPhase(id, "resolve").contains("\"name\":\"resolve\""))
        val conflicts = call("/imports/$id/conflicts").body()
        // The source's admin meets the target's admin, and the default resolution of that conflict
        // is MERGE.
        assertTrue(conflicts.contains("\"value\":\"admin\"") && conflicts.contains("\"type\":\"MERGE\""), conflicts)
        // Starting the merge only answers 200; the failure shows up later, as the import's phase.
        assertEquals(200, call("/imports/$id/merge", method = "POST").statusCode())
        val failed = awaitPhase(id, "failed")
        // The failed phase must carry the licence refusal as its reason.
        assertTrue(failed.contains("\"name\":\"failed\"") && failed.contains("No licence is set"), failed)
    }

    @Test
    @Order(2)
    fun `a step out of order is refused`() {
        // Takes the first listed id, which at this point is the import that test 1 left failed.
        val failed = Regex("\"id\":\"([^\"]+)\"").find(call("/imports").body())!!.groupValues[1]
        // A failed import may not be merged, so the call answers 409.
        assertEquals(409, call("/imports/$failed/merge", method = "POST").statusCode())
    }

    @Test
    @Order(3)
    fun `behind the licence check, a backup in which a project role was given and taken away merges its user without the role`() {
        val id = upload()
        awaitPhase(id, "resolve")
        mergeBehindLicenceCheck(id)
        val jane = call("/users/byname/jane?fields=login,projectRoles(id)")
        assertEquals(200, jane.statusCode(), jane.body())
        // The user arrives, but its projectRoles list is empty: the grant that was taken away is
        // not merged.
        assertEquals(0, read(jane)["projectRoles"].size(), jane.body())
        // Deleting the import answers 204.
        assertEquals(204, call("/imports/$id", method = "DELETE").statusCode())
    }

    @Test
    @Order(4)
    fun `a second import while one runs is refused, and behind the licence check a backup merged before merges again, its conflicts as resolved, one by creating the entity anew`() {
        val id = upload()
        // A second upload while this import exists answers 409.
        assertEquals(409, call("/imports?hubUrl=http://localhost:1/hub", body = archive).statusCode())
        awaitPhase(id, "resolve")
        val conflicts = call("/imports/$id/conflicts").body()
        // Finds the id of the JPUser conflict that has jane among its properties. The regex relies
        // on the JSON field order id, entityType, properties.
        val jane = Regex("\\{\"id\":\"([^\"]+)\",\"entityType\":\"JPUser\",\"properties\":\\[[^]]*\"jane\"").find(conflicts)!!.groupValues[1]
        val incomplete = call("/imports/$id/conflicts/$jane/resolution", """{"type":"CREATE","properties":[{"name":"login","value":"jane2"}]}""")
        // A CREATE resolution with a login but no uuid is refused with 400.
        assertEquals(400, incomplete.statusCode(), incomplete.body())
        val renamed = call("/imports/$id/conflicts/$jane/resolution",
            """{"type":"CREATE","properties":[{"name":"login","value":"jane2"},{"name":"uuid","value":"${UUID.randomUUID()}"}]}""")
        // With a fresh random uuid added, the CREATE resolution is taken, so jane is created anew
        // as jane2.
        assertEquals(200, renamed.statusCode(), renamed.body())
        mergeBehindLicenceCheck(id)
        // jane2 is checked in the target's store directly rather than through the API.
        assertTrue(exists { XdBaseUser.query(XdBaseUser::login eq "jane2").isNotEmpty })
        // The admin conflict was left at its default MERGE, so exactly one admin login remains.
        assertEquals(1, Regex("\"login\":\"admin\"").findAll(call("/users?fields=login").body()).count())
    }

    @Test
    @Order(5)
    fun `the hub refuses writes while an import merges, and takes them again after`() {
        val environment = SpringUtils.resolveBean(HubEnvironment::class.java, null)
        // Puts the target's environment into its migration state; the finally block ends it even
        // if the assertion fails, so the later post and any later tests see a hub that is not
        // blocked.
        environment.startMigration()
        try {
            assertTrue(call("/users?fields=login", """{"login":"bob","name":"Bob"}""").statusCode() >= 400)
        } finally {
            environment.endMigration()
        }
        // The same post succeeds once the migration has ended.
        assertEquals(200, call("/users?fields=login", """{"login":"bob","name":"Bob"}""").statusCode())
    }
}
