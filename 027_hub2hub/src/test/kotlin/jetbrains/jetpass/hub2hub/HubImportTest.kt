package jetbrains.jetpass.hub2hub

import com.fasterxml.jackson.databind.ObjectMapper
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.startProgram
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import jetbrains.exodus.env.HubEnvironment
import jetbrains.hub.server.cron.backup.RegularBackupJob
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.conflicts.DataMerger
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.restore
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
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
 * The hub's import of another hub's backup, from the running program: a first instance of the program makes its
 * users, groups and projects and backs its database up; a second one, with its own data, imports the backup.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class HubImportTest {
    private val http = HttpClient.newHttpClient()
    private val dirs = ArrayList<File>()
    private lateinit var archive: File
    private lateinit var target: BundleStart

    private fun start(): BundleStart {
        val dir = Files.createTempDirectory("hub-import").toFile().also { dirs.add(it) }
        return startProgram(dir.toPath())
    }

    @BeforeAll
    fun `a first instance makes a user, a group and a project and backs its database up`() {
        val source = start()
        val jane = read(call(source, "/users?fields=id", """{"login":"jane","name":"Jane Doe"}"""))["id"].asText()
        val project = read(call(source, "/users/me/projectroles?fields=project(id)"))["projectroles"][0]["project"]["id"].asText()
        val role = read(call(source, "/roles?fields=id,key"))["roles"].first { it["key"].asText() == "system-admin" }["id"].asText()
        val given = read(call(source, "/users/$jane/projectroles?fields=id", """{"role":{"id":"$role"},"project":{"id":"$project"}}"""))["id"].asText()
        assertEquals(200, call(source, "/users/$jane/projectroles/$given", method = "DELETE").statusCode())
        legacyTransactional {
            XdUserGroup.new("Importers")
            XdProject.new {
                name = "Imported Project"
                key = "IMP"
            }
        }
        archive = File(dirs[0], "source.tar.gz")
        RegularBackupJob.backup()!!.copyTo(archive)
        source.stop()
        target = start()
    }

    @AfterAll
    fun stop() {
        target.stop()
        dirs.forEach { it.deleteRecursively() }
    }

    private fun call(start: BundleStart, path: String, json: String? = null, method: String? = null, body: File? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/hub/api/rest$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:PleaseChangeMyPassword1".toByteArray()))
        when {
            body != null -> builder.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofFile(body.toPath()))
            json != null -> builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
            method != null -> builder.method(method, HttpRequest.BodyPublishers.noBody())
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun read(response: HttpResponse<String>) = ObjectMapper().readTree(response.body())

    private fun upload(): String {
        val created = call(target, "/imports?hubUrl=http://localhost:1/hub", body = archive)
        assertEquals(200, created.statusCode(), created.body())
        return Regex("\"id\":\"([^\"]+)\"").find(created.body())!!.groupValues[1]
    }

    private fun awaitPhase(id: String, phase: String): String {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            val body = call(target, "/imports/$id").body()
            if (body.contains("\"name\":\"$phase\"") || System.currentTimeMillis() > deadline) return body
            Thread.sleep(200)
        }
    }

    private fun exists(check: () -> Boolean) = legacyTransactional(readonly = true) { check() }

    /**
     * The merge job's work with its licence check left out, called by the test: the check refuses every hub (the licence
     * library's stand-in verifies no key), so the merge is tried behind it.
     */
    private fun mergeBehindLicenceCheck(id: String) = SpringUtils.resolveBean(HubPrincipalManager::class.java, null).runAsRoot {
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
        assertTrue(awaitPhase(id, "resolve").contains("\"name\":\"resolve\""))
        val conflicts = call(target, "/imports/$id/conflicts").body()
        assertTrue(conflicts.contains("\"value\":\"admin\"") && conflicts.contains("\"type\":\"MERGE\""), conflicts)
        assertEquals(200, call(target, "/imports/$id/merge", method = "POST").statusCode())
        val failed = awaitPhase(id, "failed")
        assertTrue(failed.contains("\"name\":\"failed\"") && failed.contains("No licence is set"), failed)
    }

    @Test
    @Order(2)
    fun `a backup in which a project role was given and taken away merges its user without the role`() {
        val jane = call(target, "/users/byname/jane?fields=login,projectRoles(id)")
        assertEquals(200, jane.statusCode(), jane.body())
        assertEquals(0, read(jane).path("projectRoles").size(), jane.body())
    }

    @Test
    @Order(2)
    fun `a step out of order is refused`() {
        val failed = Regex("\"id\":\"([^\"]+)\"").find(call(target, "/imports").body())!!.groupValues[1]
        assertEquals(409, call(target, "/imports/$failed/merge", method = "POST").statusCode())
    }

    @Test
    @Order(3)
    fun `a second import while one runs is refused, and behind the licence check its conflicts merge as resolved, one by creating the entity anew`() {
        val id = upload()
        assertEquals(409, call(target, "/imports?hubUrl=http://localhost:1/hub", body = archive).statusCode())
        awaitPhase(id, "resolve")
        val conflicts = call(target, "/imports/$id/conflicts").body()
        val jane = Regex("\\{\"id\":\"([^\"]+)\",\"entityType\":\"JPUser\",\"properties\":\\[[^]]*\"jane\"").find(conflicts)!!.groupValues[1]
        val incomplete = call(target, "/imports/$id/conflicts/$jane/resolution", """{"type":"CREATE","properties":[{"name":"login","value":"jane2"}]}""")
        assertEquals(400, incomplete.statusCode(), incomplete.body())
        val renamed = call(target, "/imports/$id/conflicts/$jane/resolution",
            """{"type":"CREATE","properties":[{"name":"login","value":"jane2"},{"name":"uuid","value":"${UUID.randomUUID()}"}]}""")
        assertEquals(200, renamed.statusCode(), renamed.body())
        mergeBehindLicenceCheck(id)
        assertTrue(exists { XdBaseUser.query(XdBaseUser::login eq "jane2").isNotEmpty })
        assertEquals(1, Regex("\"login\":\"admin\"").findAll(call(target, "/users?fields=login").body()).count())
    }

    @Test
    @Order(4)
    fun `the hub refuses writes while an import merges, and takes them again after`() {
        val environment = SpringUtils.resolveBean(HubEnvironment::class.java, null)
        environment.startMigration()
        try {
            assertTrue(call(target, "/users?fields=login", """{"login":"bob","name":"Bob"}""").statusCode() >= 400)
        } finally {
            environment.endMigration()
        }
        assertEquals(200, call(target, "/users?fields=login", """{"login":"bob","name":"Bob"}""").statusCode())
    }
}
