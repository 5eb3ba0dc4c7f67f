/*
 * End-to-end tests that start the whole program on a temporary data directory and drive the old
 * REST API over HTTP as the administrator. Setup creates project RULE with three issues whose
 * summaries share "Sort me" and whose priorities differ. The tests search, sort, run commands,
 * page, check permissions and upload attachments against that shared data. One instance serves all
 * tests, so issues added by one test stay visible to the others. The count assertions therefore
 * filter by words that the later issues do not contain.
 */
package jetbrains.youtrack.rest

import com.jetbrains.bundle.start.startProgram
import com.jetbrains.bundle.start.BundleStart
import java.nio.file.Files
import java.nio.file.Path
import jetbrains.charisma.persistent.xdApplicationMetaData
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The rules the old REST API's jobs rest on: the query language, commands, permissions, attachment names. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TrackerRulesTest {
    private val dataDir: Path = Files.createTempDirectory("tracker-rules")
    private lateinit var start: BundleStart
    private lateinit var root: TrackerClient
    /** The administrator: the hub's, named by its parameter's other name, which the tracker takes as well. */
    private val admin = "chief"

    @BeforeAll
    fun startProgram() {
        // Set before the program starts so it takes this login as the administrator's; it is
        // cleared again after shutdown.
        System.setProperty("jetbrains.jetpass.admin.login", admin)
        start = startProgram(dataDir)
        root = TrackerClient("http://localhost:${start.port}")
        root.login(admin, TrackerClient.ROOT_PASSWORD)
        root.put("/admin/project/RULE", mapOf("projectName" to "Rules", "projectLeadLogin" to admin))
        // All three summaries contain Sort and me, which later searches use to pick out exactly
        // these issues; each creation must answer 201.
        listOf("Minor" to "Sort me one", "Critical" to "Sort me two", "Normal" to "Sort me three").forEach { (priority, summary) ->
            assertEquals(201, root.put("/issue", mapOf("project" to "RULE", "summary" to summary, "priority" to priority)).status)
        }
    }

    @AfterAll
    fun stopProgram() {
        start.stop()
        System.clearProperty("jetbrains.jetpass.admin.login")
        dataDir.toFile().deleteRecursively()
    }

    /**
     * Runs a search and returns each found issue's summary, taken from the entry named summary in
     * the issue's field list. The max stays null unless a test gives a page size.
     */
    private fun summaries(filter: String, max: String? = null): List<String> =
            root.get("/issue", mapOf("filter" to filter, "max" to max)).json["issue"]
                    .map { issue -> issue["field"].first { it["name"].asText() == "summary" }["value"].asText() }

    @Test
    fun `field filters take alternatives of one field and all of the others`() {
        // The comma lists alternatives of Priority, so Minor or Critical plus the word Sort gives
        // two issues. Using "two" instead of Sort narrows this to one, and Major matches none.
        assertEquals(setOf("Sort me one", "Sort me two"), summaries("project: RULE Priority: Minor, Critical Sort").toSet())
        assertEquals(listOf("Sort me two"), summaries("project: RULE Priority: Minor, Critical two"))
        assertEquals(emptyList<String>(), summaries("project: RULE Priority: Major"))
        // Shorthand project and resolution tags: all three setup issues are still unresolved.
        assertEquals(3, summaries("#RULE #Unresolved Sort").size)
    }

    @Test
    fun `or joins alternatives, has asks for any value, commented by finds the commenters' issues`() {
        assertEquals(setOf("Sort me one", "Sort me two"), summaries("project: RULE Priority: Minor Sort or project: RULE Priority: Critical Sort").toSet())
        val id = root.put("/issue", mapOf("project" to "RULE", "summary" to "Talked about", "description" to "said")).header("Location")!!.substringAfterLast('/')
        assertEquals(200, root.post("/issue/$id/execute", mapOf("comment" to "a word")).status)
        assertEquals(listOf("Talked about"), summaries("project: RULE commented by: $admin"))
        assertEquals(listOf("Talked about"), summaries("project: RULE has: description"))
        // Only the setup issues match "Sort me", and none of them has a description.
        assertEquals(3, summaries("project: RULE has: -description Sort me").size)
    }

    @Test
    fun `sort by orders by the field's values`() {
        // Ascending priority order here is Critical, Normal, Minor, and desc reverses it.
        assertEquals(listOf("Sort me two", "Sort me three", "Sort me one"), summaries("project: RULE Sort me sort by: Priority"))
        assertEquals(listOf("Sort me one", "Sort me three", "Sort me two"), summaries("project: RULE Sort me sort by: Priority desc"))
        root.put("/admin/project/RANK", mapOf("projectName" to "Ranks", "projectLeadLogin" to admin))
        // One issue gets tag beta, one gets tag alpha and a resolving state, and one gets nothing.
        // So for both tags and resolved date there is an issue without a value.
        listOf("Ranked one" to "tag beta", "Ranked two" to "tag alpha State Fixed", "Ranked three" to null).forEach { (summary, command) ->
            val id = root.put("/issue", mapOf("project" to "RANK", "summary" to summary)).header("Location")!!.substringAfterLast('/')
            command?.let { assertEquals(200, root.post("/issue/$id/execute", mapOf("command" to it)).status) }
        }
        // alpha sorts before beta, and the untagged issue comes after both.
        assertEquals(listOf("Ranked two", "Ranked one", "Ranked three"), summaries("project: RANK sort by: tag"))
        // Issues without a value come last in either direction.
        assertEquals(listOf("Ranked two", "Ranked one", "Ranked three"), summaries("project: RANK sort by: {resolved date} desc"))
    }

    @Test
    fun `a page never holds more issues than the export limit`() {
        // The limit lives in the running program's own data, so it is saved here and restored in
        // finally.
        val limit = xdApplicationMetaData.maxExportItems
        try {
            xdApplicationMetaData.maxExportItems = 2
            // Ten issues are asked for, but the limit of two caps the page.
            assertEquals(2, summaries("project: RULE Sort", "10").size)
            // Skipping two of the three matching issues leaves one.
            assertEquals(1, root.get("/issue", mapOf("filter" to "project: RULE Sort", "after" to "2", "max" to "10")).json["issue"].size())
        } finally {
            xdApplicationMetaData.maxExportItems = limit
        }
    }

    @Test
    fun `a command sets a field by its value alone, and a line with an unknown command changes nothing`() {
        val id = root.put("/issue", mapOf("project" to "RULE", "summary" to "Commanded")).header("Location")!!.substringAfterLast('/')
        // A bare value such as Critical is matched to the field that has that value.
        assertEquals(200, root.post("/issue/$id/execute", mapOf("command" to "Critical")).status)
        assertEquals(1, summaries("project: RULE Priority: Critical Commanded").size)
        assertEquals(200, root.post("/issue/$id/execute", mapOf("command" to "State Fixed")).status)
        assertEquals(listOf("Commanded"), summaries("project: RULE #Resolved"))
        // The unknown word makes the whole line fail with 400, so Minor is not applied and the
        // priority stays Critical.
        assertEquals(400, root.post("/issue/$id/execute", mapOf("command" to "Minor nothing-like-this")).status)
        assertEquals(1, summaries("project: RULE Priority: Critical Commanded").size)
    }

    @Test
    fun `the hub's administrator named by the parameter's other name is the tracker's administrator`() {
        assertEquals(201, root.put("/admin/project/CHIEF", mapOf("projectName" to "Chief", "projectLeadLogin" to admin)).status)
        // The session logged in under the configured name is the tracker's current user.
        assertEquals(admin, root.get("/user/current").json["login"].asText())
    }

    @Test
    fun `a user without a role in the project is refused`() {
        assertEquals(201, root.put("/admin/user/mallory", mapOf("password" to "pw")).status)
        val id = root.put("/issue", mapOf("project" to "RULE", "summary" to "Private")).header("Location")!!.substringAfterLast('/')
        val mallory = TrackerClient(root.base)
        assertEquals(200, mallory.login("mallory", "pw").status)
        assertEquals(403, mallory.get("/issue/$id").status)
        assertEquals(403, mallory.get("/issue/$id/descriptionWithRemovedMarkup").status)
        assertEquals(403, mallory.put("/issue", mapOf("project" to "RULE", "summary" to "Mine")).status)
        // A search shows nothing rather than refusing, and a missing issue list counts as zero.
        assertEquals(0, mallory.get("/issue", mapOf("filter" to "project: RULE")).json["issue"]?.size() ?: 0)
        assertEquals(403, mallory.put("/admin/project/EVIL", mapOf("projectName" to "Evil", "projectLeadLogin" to "mallory")).status)
    }

    @Test
    fun `attachments of one name get numbered names`() {
        val id = root.put("/issue", mapOf("project" to "RULE", "summary" to "Logs")).header("Location")!!.substringAfterLast('/')
        repeat(3) { assertEquals(201, root.upload("/issue/$id/attachment", "log.txt", "line $it", mapOf("name" to "log.txt")).status) }
        val names = root.get("/issue/$id/attachment").json["fileUrl"].map { it["name"].asText() }
        // The first upload keeps its name; later ones get 2, then 3, before the extension.
        assertEquals(listOf("log.txt", "log2.txt", "log3.txt"), names)
    }
}
