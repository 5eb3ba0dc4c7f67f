/*
 * End-to-end tests that start the whole program on a fresh temporary data directory and drive it
 * over HTTP as root. The per-class lifecycle lets setup and teardown be instance methods. It also
 * shares one program, one root client, project HIST and user mallory among all tests, so data made
 * in one test stays visible to the others. Teardown stops the program before deleting its
 * directory.
 */
package jetbrains.youtrack.rest

import com.jetbrains.bundle.start.startProgram
import com.jetbrains.bundle.start.BundleStart
import java.nio.file.Files
import java.nio.file.Path
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The event history, the custom-field admin and the reports of the old REST API, through /rest as the start hosts it, and their rules. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HistoryAndFieldsTest {
    private val dataDir: Path = Files.createTempDirectory("tracker-history")
    private lateinit var start: BundleStart
    private lateinit var root: TrackerClient

    @BeforeAll
    fun startProgram() {
        start = startProgram(dataDir)
        root = TrackerClient("http://localhost:${start.port}")
        root.login(TrackerClient.ROOT, TrackerClient.ROOT_PASSWORD)
        // Project HIST has root as lead; the issue helper below creates every issue here.
        assertEquals(201, root.put("/admin/project/HIST", mapOf("projectName" to "History", "projectLeadLogin" to TrackerClient.ROOT)).status)
        // A user given only a password, used by the refusal tests.
        assertEquals(201, root.put("/admin/user/mallory", mapOf("password" to "pw")).status)
    }

    @AfterAll
    fun stopProgram() {
        start.stop()
        dataDir.toFile().deleteRecursively()
    }

    /**
     * The issue id is the last path segment of the Location header; a missing header fails with a
     * null error.
     */
    private fun newIssue(summary: String): String =
            root.put("/issue", mapOf("project" to "HIST", "summary" to summary)).header("Location")!!.substringAfterLast('/')

    /**
     * Returns the first value of the named field as text, or null when the issue has no such field
     * or no value.
     */
    private fun fieldOf(id: String, name: String) =
            root.get("/issue/$id").json["field"].firstOrNull { it["name"].asText() == name }?.get("value")?.get(0)?.asText()

    /**
     * A new client logged in as mallory, asserting that the login answered 200.
     */
    private fun mallory() = TrackerClient(root.base).also { assertEquals(200, it.login("mallory", "pw").status) }

    @Test
    fun `an issue's history shows each change, rolled back to the values before and after it`() {
        val id = newIssue("First")
        root.post("/issue/$id", mapOf("summary" to "Second"))
        root.post("/issue/$id", mapOf("summary" to "Third"))
        // Events come newest first, so the change to Third is listed before the change to Second.
        val changes = root.get("/event/issueEvents/$id").json.mapNotNull { it["change"] }.filter { it["member"]?.asText() == "summary" }
        assertEquals(listOf("Second" to "Third", "First" to "Second"), changes.map { it["oldValue"].asText() to it["newValue"].asText() })
        listOf("Priority Critical", "Priority Minor").forEach { root.post("/issue/$id/execute", mapOf("command" to it)) }
        // Priority changes carry lists: setting Minor removed Critical and added Minor, while the
        // earlier Critical change removed nothing.
        val fields = root.get("/event/issueEvents/$id").json.mapNotNull { it["change"] }.filter { it["prototype"]?.asText() == "Priority" }
        assertEquals(listOf(listOf("Critical") to listOf("Minor"), emptyList<String>() to listOf("Critical")),
                fields.map { change -> change["removed"].map { it.asText() } to change["added"].map { it.asText() } })
        assertTrue(root.get("/event", mapOf("maxResults" to "1000")).json.any { it["issueId"]?.asText() == id })
    }

    @Test
    fun `custom fields and their bundles are administered and attached to projects`() {
        // The type list must offer enum[1], the type the Severity prototype is made with below.
        assertTrue(root.get("/admin/customfield/type").json.any { it["name"].asText() == "enum[1]" })
        val bundle = """<enumeration name="Severities"><value>Low</value><value colorIndex="3">High</value></enumeration>"""
        // The bundle is sent as XML holding two values, one of them with a color index.
        assertEquals(201, root.send("PUT", "/admin/customfield/bundle", body = bundle, contentType = "application/xml").status)
        // Adds a single value by path; the set check then ignores value order.
        assertEquals(201, root.put("/admin/customfield/bundle/Severities/Medium").status)
        assertEquals(setOf("Low", "High", "Medium"), root.get("/admin/customfield/bundle/Severities").json["value"].map { it["value"].asText() }.toSet())
        assertEquals(201, root.put("/admin/customfield/field/Severity", mapOf("type" to "enum[1]", "defaultBundle" to "Severities")).status)
        // The field is attached without a bundle of its own, so it takes the prototype's default
        // bundle, as the next check shows.
        assertEquals(201, root.put("/admin/project/HIST/customfield/Severity", mapOf("emptyFieldText" to "No severity")).status)
        val param = root.get("/admin/project/HIST/customfield/Severity").json["param"]
        assertEquals("Severities", param.first { it["name"].asText() == "bundle" }["value"].asText())
        val id = newIssue("Severe")
        assertEquals(200, root.post("/issue/$id/execute", mapOf("command" to "Severity High")).status)
        assertEquals("High", fieldOf(id, "Severity"))
    }

    @Test
    fun `a field that issues hold values of stays attached, and a prototype's name is taken once`() {
        assertEquals(201, root.put("/admin/customfield/field/Effort", mapOf("type" to "integer")).status)
        // The name is taken, so a second prototype of another type answers 409.
        assertEquals(409, root.put("/admin/customfield/field/Effort", mapOf("type" to "string")).status)
        assertEquals(201, root.put("/admin/project/HIST/customfield/Effort").status)
        val id = newIssue("Effortful")
        assertEquals(200, root.post("/issue/$id/execute", mapOf("command" to "Effort 5")).status)
        // Detaching answers 412 while an issue holds a value; once the command removes that value,
        // the same call succeeds.
        assertEquals(412, root.delete("/admin/project/HIST/customfield/Effort").status)
        root.post("/issue/$id/execute", mapOf("command" to "remove Effort 5"))
        assertEquals(200, root.delete("/admin/project/HIST/customfield/Effort").status)
    }

    @Test
    fun `deleting a prototype takes it from the projects in the background`() {
        assertEquals(201, root.put("/admin/customfield/field/Doomed", mapOf("type" to "string")).status)
        assertEquals(201, root.put("/admin/project/HIST/customfield/Doomed").status)
        // A 202 means the deletion is accepted and finishes later.
        assertEquals(202, root.delete("/admin/customfield/field/Doomed").status)
        // Polls up to 50 times, 100 ms apart, about 5 seconds in all; any stops at the first 404.
        val gone = (1..50).any { Thread.sleep(100); root.get("/admin/customfield/field/Doomed").status == 404 }
        assertTrue(gone)
        // Once the prototype is gone, the project has lost its attachment too.
        assertEquals(404, root.get("/admin/project/HIST/customfield/Doomed").status)
    }

    @Test
    fun `a user without the right is refused bundle changes and histories`() {
        val id = newIssue("Secret")
        val mallory = mallory()
        // mallory has no admin right, so adding a value to Priorities, reading one issue's history
        // and reading the whole event list all answer 403.
        assertEquals(403, mallory.put("/admin/customfield/bundle/Priorities/Blocker").status)
        assertEquals(403, mallory.get("/event/issueEvents/$id").status)
        assertEquals(403, mallory.get("/event").status)
    }

    @Test
    fun `a report is read by its id and calculated again`() {
        // A project of its own keeps the counted issues apart from those in HIST.
        assertEquals(201, root.put("/admin/project/REP", mapOf("projectName" to "Reported", "projectLeadLogin" to TrackerClient.ROOT)).status)
        // One Critical and two Minor issues give the expected counts of 1 and 2.
        listOf("Critical", "Minor", "Minor").forEach { root.put("/issue", mapOf("project" to "REP", "summary" to "Counted", "priority" to it)) }
        // The report is made in the store in a transaction, owned by root, covering REP and
        // grouped by Priority; its entity id is used in the URLs below.
        val reportId = TrackerStore.store.transactional {
            XdFlatDistributionReport.new {
                name = "By priority"
                owner = XdUser.findUser(TrackerClient.ROOT)!!
                projects.add(XdProject.findByKey("REP")!!)
                field = XdCustomFieldPrototype.findByName("Priority")!!
                state = XdReportState.READY
            }.xdId
        }
        assertTrue(root.get("/current/reports").json.any { it["id"].asText() == reportId })
        assertEquals(200, root.put("/current/reports/$reportId/recalculate").status)
        // The lazy sequence polls up to 50 times, 100 ms apart, and stops at the first answer that
        // is READY with data. If none is, first throws and the test fails.
        val data = (1..50).asSequence().map { Thread.sleep(100); root.get("/current/reports/$reportId", mapOf("fields" to "reportData")).json }
                .first { it["state"].asText() == "READY" && it["reportData"] != null }["reportData"]
        // Each column pairs a Priority value with its issue count.
        assertEquals(mapOf("Critical" to 1, "Minor" to 2), data["column"].associate { it["name"].asText() to it["size"].asInt() })
        // The report is owned by root, and mallory is refused it with 403.
        assertEquals(403, mallory().get("/current/reports/$reportId").status)
    }
}
