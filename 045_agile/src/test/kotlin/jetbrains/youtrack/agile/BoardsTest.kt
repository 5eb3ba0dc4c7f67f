/*
 * Integration tests that start the tracker once in a temporary data directory and exercise agile
 * boards over its HTTP /api. The requests send admin Basic credentials unless told otherwise. Some
 * setup goes through the older REST client, and some ids are read straight from the store in
 * read-only transactions. Each test builds a fresh project and board, then checks sprint contents,
 * board views, settings, permissions, cloning, statistics and live-update event streams. All tests
 * share one running program, so the data one test makes stays visible to the others.
 */
package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import com.jetbrains.bundle.start.BundleStart
import com.jetbrains.bundle.start.startProgram
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.time.Duration
import java.util.concurrent.TimeUnit
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import jetbrains.youtrack.rest.TrackerClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Boards through the tracker's /api as the start hosts it; each test makes its board over a project of its own. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BoardsTest {
    /**
     * The data directory is removed after the program stops.
     */
    private val dataDir: Path = Files.createTempDirectory("boards")
    private val http = HttpClient.newHttpClient()
    /**
     * This is the "login:password" form that request() base64-encodes for Basic auth.
     */
    private val admin = "${TrackerClient.ROOT}:${TrackerClient.ROOT_PASSWORD}"
    private lateinit var start: BundleStart
    private lateinit var rest: TrackerClient

    @BeforeAll
    fun startProgram() {
        // The port the program listens on comes from the started instance and is used for every
        // URL.
        start = startProgram(dataDir)
        rest = TrackerClient("http://localhost:${start.port}", admin)
    }

    @AfterAll
    fun stopProgram() {
        // The program stops before its directory is deleted so that no files are still in use.
        start.stop()
        dataDir.toFile().deleteRecursively()
    }

    /**
     * Builds a request under /api with a Basic auth header and a JSON content type. A null body
     * sends no body at all.
     */
    private fun request(method: String, path: String, body: String? = null, credentials: String = admin, accept: String = "application/json") =
            HttpRequest.newBuilder(URI.create("http://localhost:${start.port}/api$path"))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()))
                    .header("Content-Type", "application/json").header("Accept", accept)
                    .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)).build()

    private fun api(method: String, path: String, body: String? = null, credentials: String = admin): Pair<Int, JsonNode?> {
        val response = http.send(request(method, path, body, credentials), HttpResponse.BodyHandlers.ofString())
        // The body is parsed only when it starts like a JSON object or array. Empty or plain-text
        // bodies give null, so callers use !! only where they expect JSON.
        return response.statusCode() to response.body().takeIf { it.startsWith("{") || it.startsWith("[") }?.let { TrackerClient.JSON.readTree(it) }
    }

    /**
     * Runs a tracker command on an issue and fails the test unless the response is 200.
     */
    private fun command(issue: String, command: String) = assertEquals(200, rest.post("/issue/$issue/execute", mapOf("command" to command)).status)

    private fun JsonNode.ids(): List<String> = map { it["idReadable"].asText() }

    /**
     * Maps each sprint name to its issues' readable ids. Names are unique per board, so no entry
     * overwrites another.
     */
    private fun sprintIssues(board: String): Map<String, List<String>> =
            api("GET", "/agiles/$board/sprints?fields=name,issues(idReadable)").second!!.associate { it["name"].asText() to it["issues"].ids() }

    /** A project with two issues ([key]-1, [key]-2) and a board named like it from the version template; the board's id. */
    private fun board(key: String): String {
        // Creates the project, then two issues that become key-1 and key-2 in that order, then a
        // board from the version template over that project.
        rest.put("/admin/project/$key", mapOf("projectName" to key, "projectLeadLogin" to TrackerClient.ROOT))
        listOf("First card", "Second card").forEach { assertEquals(201, rest.put("/issue", mapOf("project" to key, "summary" to it)).status) }
        val (created, board) = api("POST", "/agiles?template=version&fields=id", """{"name":"$key","projects":[{"id":"${projectId(key)}"}]}""")
        assertEquals(200, created, board.toString())
        return board!!["id"].asText()
    }

    /**
     * This throws NoSuchElementException if no field of that name exists.
     */
    private fun fieldId(name: String) = TrackerStore.store.transactional(readonly = true) { XdCustomFieldPrototype.all().asSequence().first { it.name == name }.entity.toIdString() }

    private fun projectId(key: String) = TrackerStore.store.transactional(readonly = true) { XdProject.findByKey(key)!!.entity.toIdString() }

    /** Columns by State: Open and Fixed (the default columns of the field, made first, give way to them). */
    private fun stateColumns(board: String) {
        // Takes the id of the State field from the fields that the board offers for columns.
        val state = api("GET", "/agiles/$board/availableColumnFields?fields=id,name").second!!.first { it["name"].asText() == "State" }["id"].asText()
        assertEquals(200, api("POST", "/agiles/$board/columnSettings?fields=id",
                """{"field":{"id":"$state"},"columns":[{"fieldValues":[{"name":"Open"}]},{"fieldValues":[{"name":"Fixed"}]}]}""").first)
    }

    /**
     * Adds a sprint from the given JSON body and returns its id, failing the test on any status
     * other than 200.
     */
    private fun sprint(board: String, body: String): String {
        val (added, sprint) = api("POST", "/agiles/$board/sprints?fields=id", body)
        assertEquals(200, added, sprint.toString())
        return sprint!!["id"].asText()
    }

    @Test
    fun `a board from the version template holds the project's issues in the sprints of their versions, which commands change`() {
        val board = board("VER")
        // A new version-template board has only the Unscheduled sprint, and it holds both issues,
        // which have no version yet.
        assertEquals(mapOf("Unscheduled" to listOf("VER-1", "VER-2")), sprintIssues(board))
        // The board is not valid until a column field is chosen.
        assertEquals("The field to identify columns is not selected", api("GET", "/agiles/$board/status?fields=errors").second!!["errors"][0].asText())
        stateColumns(board)
        assertEquals(true, api("GET", "/agiles/$board/status?fields=valid").second!!["valid"].asBoolean())

        sprint(board, """{"name":"Alpha"}""")
        // Setting the version named like the sprint moves VER-1 into Alpha.
        command("VER-1", "Fix versions Alpha")
        assertEquals(mapOf("Unscheduled" to listOf("VER-2"), "Alpha" to listOf("VER-1")), sprintIssues(board))
        // The board search field finds the issue by sprint name.
        assertEquals(listOf("VER-1"), rest.get("/issue", mapOf("filter" to "Board VER: Alpha")).json["issue"].map { it["id"].asText() })

        sprint(board, """{"name":"Beta"}""")
        // Moving VER-1 to Beta through the board command leaves Alpha empty.
        command("VER-1", "Board VER Beta")
        assertEquals(listOf("VER-1"), sprintIssues(board)["Beta"])
        assertEquals(emptyList<String>(), sprintIssues(board)["Alpha"])
        command("VER-1", "remove Board VER Beta")
        // With no version left, VER-1 goes back to Unscheduled; the list is compared as a set
        // because its order is not fixed.
        assertEquals(setOf("VER-1", "VER-2"), sprintIssues(board)["Unscheduled"]!!.toSet())
    }

    @Test
    fun `a board made from a body, and replaced, holds in its sprints the issues put there by hand`() {
        rest.put("/admin/project/HAND", mapOf("projectName" to "HAND", "projectLeadLogin" to TrackerClient.ROOT))
        assertEquals(201, rest.put("/issue", mapOf("project" to "HAND", "summary" to "Card")).status)
        // Without a template the board has no sync field, so its sprints are explicit.
        val (created, body) = api("POST", "/agiles?fields=id,sprintsSettings(isExplicit)", """{"name":"Hand","projects":[{"id":"${projectId("HAND")}"}]}""")
        assertEquals(200, created, body.toString())
        assertEquals(true, body!!["sprintsSettings"]["isExplicit"].asBoolean())
        // A PUT replaces the board and keeps its id.
        val (replaced, renamed) = api("PUT", "/agiles/${body["id"].asText()}?fields=id,name", """{"name":"ByHand","projects":[{"id":"${projectId("HAND")}"}]}""")
        assertEquals(200, replaced)
        assertEquals("ByHand", renamed!!["name"].asText())
        val board = renamed["id"].asText()
        stateColumns(board)
        sprint(board, """{"name":"S1"}""")
        // On an explicit board the command alone puts the issue in the sprint, and "remove" takes
        // it out again.
        command("HAND-1", "Board ByHand S1")
        assertEquals(listOf("HAND-1"), sprintIssues(board)["S1"])
        command("HAND-1", "remove Board ByHand S1")
        assertEquals(emptyList<String>(), sprintIssues(board)["S1"])
    }

    @Test
    fun `a board made from a body has a first sprint of a readable name, which the current sprint keyword finds`() {
        rest.put("/admin/project/WORD", mapOf("projectName" to "WORD", "projectLeadLogin" to TrackerClient.ROOT))
        assertEquals(201, rest.put("/issue", mapOf("project" to "WORD", "summary" to "Card")).status)
        val (created, body) = api("POST", "/agiles?fields=id,sprints(name)", """{"name":"Words","projects":[{"id":"${projectId("WORD")}"}]}""")
        assertEquals(200, created, body.toString())
        // The board made without a template starts with one sprint called "First sprint".
        assertEquals(listOf("First sprint"), body!!["sprints"].map { it["name"].asText() })
        stateColumns(body["id"].asText())
        // Braces quote a multi-word value in a command.
        command("WORD-1", "Board Words {First sprint}")
        // "{Current sprint}" resolves to the board's current sprint, which is the only one here.
        assertEquals(listOf("WORD-1"), rest.get("/issue", mapOf("filter" to "Board Words: {Current sprint}")).json["issue"].map { it["id"].asText() })
    }

    @Test
    fun `issues move into a sprint over REST and its board view lays them out by column with the fields asked for`() {
        val board = board("VIEW")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        command("VIEW-1", "State Open")
        command("VIEW-2", "State Fixed")
        // One POST adds both issues to the sprint and makes it the board's default.
        val (moved, sprint) = api("POST", "/agiles/$board/sprints/$alpha?fields=isDefault,issues(idReadable)",
                """{"isDefault":true,"issues":[{"id":"${rest.get("/issue/VIEW-1").json["entityId"].asText()}"},{"id":"${rest.get("/issue/VIEW-2").json["entityId"].asText()}"}]}""")
        assertEquals(200, moved, sprint.toString())
        assertEquals(listOf("VIEW-1", "VIEW-2"), sprint!!["issues"].ids())
        assertEquals(true, sprint["isDefault"].asBoolean())

        val view = api("GET", "/agiles/$board/sprints/$alpha?fields=board(columns(agileColumn(presentation)),orphanRow(cells(issues(idReadable))))").second!!["board"]
        assertEquals(listOf("Open", "Fixed"), view["columns"].map { it["agileColumn"]["presentation"].asText() })
        // Each state has its own column, so each card lands in the cell of its column, with cells
        // in column order.
        assertEquals(listOf(listOf("VIEW-1"), listOf("VIEW-2")), view["orphanRow"]["cells"].map { it["issues"].ids() })
        // Columns hold no cells unless those are asked for; a missing JSON field reads as null.
        assertEquals(null, view["columns"][0]["cells"], "only the fields asked for")
    }

    @Test
    fun `sprints are changed and deleted, their names stay apart, and the current sprint is the one that runs now`() {
        val board = board("RUN")
        // One day in milliseconds.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        sprint(board, """{"name":"Alpha","start":${now - day},"finish":${now + day}}""")
        val beta = sprint(board, """{"name":"Beta","start":${now + 2 * day},"finish":${now + 9 * day}}""")
        // Alpha's span contains the current time and Beta's starts two days later, so Alpha is
        // current.
        assertEquals("Alpha", api("GET", "/agiles/$board/currentSprint?fields=name").second!!["name"].asText())
        // A second sprint named Alpha on the same board is rejected with 400.
        assertEquals(400, api("POST", "/agiles/$board/sprints?fields=id", """{"name":"Alpha"}""").first, "a board's sprint names are its own")
        val (changed, gamma) = api("POST", "/agiles/$board/sprints/$beta?fields=name,goal", """{"name":"Gamma","goal":"Ship it"}""")
        assertEquals(200, changed)
        assertEquals(listOf("Gamma", "Ship it"), listOf(gamma!!["name"].asText(), gamma["goal"].asText()))
        assertEquals(200, api("DELETE", "/agiles/$board/sprints/$beta").first)
        // After Beta (renamed to Gamma) is deleted, only Unscheduled and Alpha remain.
        assertEquals(setOf("Unscheduled", "Alpha"), sprintIssues(board).keys)
    }

    @Test
    fun `a renamed sprint of a board that follows the Fix versions field renames its version`() {
        val board = board("REN")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        command("REN-1", "Fix versions Alpha")
        // The sprint is renamed from Alpha to Omega.
        assertEquals(200, api("POST", "/agiles/$board/sprints/$alpha?fields=id", """{"name":"Omega"}""").first)
        // The search by the new name still finds REN-1, so the issue's version was renamed along
        // with the sprint.
        assertEquals(listOf("REN-1"), rest.get("/issue", mapOf("filter" to "Board REN: Omega")).json["issue"].map { it["id"].asText() })
        // The renamed sprint counts REN-1 among its unresolved issues.
        assertEquals(1, api("GET", "/agiles/$board/sprints/$alpha?fields=unresolvedIssuesCount").second!!["unresolvedIssuesCount"].asInt())
    }

    @Test
    fun `the usage statistics count the boards and those whose sprints follow a field`() {
        board("STAT")
        val boards = api("GET", "/agiles?fields=id").second!!.size()
        // Reads the counters directly from the statistics bean.
        val statistics = (ServiceLocator.getBean("agileStatisticsProvider") as StatisticsCommonParamsProvider).intParams
        // Both counters are expected to equal the number of boards that the API lists to the
        // admin.
        assertEquals(boards, statistics["ytsa-BoardsCount"])
        assertEquals(boards, statistics["sprintsEnabledWithField"])
    }

    @Test
    fun `a board's colour coding and card fields are set, a visited sprint makes its board the user's default and can be deleted`() {
        val board = board("LOOK")
        val alpha = sprint(board, """{"name":"Alpha"}""")
        val priority = fieldId("Priority")
        // The ${'$'} puts a literal "$type" into the raw string. The colour coding and the card
        // fields are set to Priority in one POST.
        val (set, settings) = api("POST", "/agiles/$board?fields=colorCoding(prototype(name)),cardSettings(fields(field(name)))",
                """{"colorCoding":{"${'$'}type":"FieldBasedColorCoding","prototype":{"id":"$priority"}},"cardSettings":{"fields":[{"field":{"id":"$priority"}}]}}""")
        assertEquals(200, set, settings.toString())
        assertEquals("Priority", settings!!["colorCoding"]["prototype"]["name"].asText())
        assertEquals(listOf("Priority"), settings["cardSettings"]["fields"].map { it["field"]["name"].asText() })

        // Recording a visit to a sprint also makes its board the user's default.
        val (visited, profile) = api("POST", "/agileUserProfile?fields=visitedSprints(id),defaultAgile(id)", """{"visitedSprints":[{"id":"$alpha"}]}""")
        assertEquals(200, visited)
        assertTrue(alpha in profile!!["visitedSprints"].map { it["id"].asText() })
        assertEquals(board, profile["defaultAgile"]["id"].asText())
        val beta = sprint(board, """{"name":"Beta"}""")
        assertEquals(200, api("POST", "/agileUserProfile?fields=id", """{"visitedSprints":[{"id":"$beta"}]}""").first)
        assertEquals(200, api("DELETE", "/agiles/$board/sprints/$beta").first)
        // Deleting a visited sprint removes it from the visited list.
        assertFalse(beta in api("GET", "/agileUserProfile?fields=visitedSprints(id)").second!!["visitedSprints"].map { it["id"].asText() })
        // The board itself is still there after the sprint is deleted.
        assertEquals(200, api("GET", "/agiles/$board?fields=id").first)
    }

    @Test
    fun `a board's project colours are kept`() {
        val board = board("HUE")
        // Sets a project-based colour coding that gives the project colour id 5.
        val (set, settings) = api("POST", "/agiles/$board?fields=colorCoding(projectColors(project(shortName),color(id)))",
                """{"colorCoding":{"${'$'}type":"ProjectBasedColorCoding","projectColors":[{"project":{"id":"${projectId("HUE")}"},"color":{"id":"5"}}]}}""")
        assertEquals(200, set, settings.toString())
        // The colours are read back with a separate GET rather than from the POST's response.
        val colors = api("GET", "/agiles/$board?fields=colorCoding(projectColors(project(shortName),color(id)))").second!!["colorCoding"]["projectColors"]
        assertEquals(listOf("HUE" to "5"), colors.map { it["project"]["shortName"].asText() to it["color"]["id"].asText() })
    }

    @Test
    fun `the board profile's display settings are kept`() {
        val settings = """{"cardDetailLevel":3,"tvMode":true,"extendedColorCoding":true,"showTagsOnCards":true,"showCommentCount":true,"additionalFieldsToShow":2}"""
        // Saves every display setting in one POST.
        assertEquals(200, api("POST", "/agileUserProfile?fields=id", settings).first)
        val expected = TrackerClient.JSON.readTree(settings)
        // The fields query is built from the names sent, so each value sent is read back and
        // compared as JSON.
        val read = api("GET", "/agileUserProfile?fields=" + expected.fieldNames().asSequence().joinToString(",")).second!!
        expected.fieldNames().forEach { assertEquals(expected[it], read[it], it) }
    }

    @Test
    fun `a board's backlog lists the issues that its saved search finds, and tells its subscriber of their changes`() {
        val board = board("BACK")
        // With no saved search set, the backlog tree is empty.
        assertEquals(emptyList<String>(), api("POST", "/agiles/$board/backlogIssueTree?fields=id", "[]").second!!.map { it["id"].asText() })
        // The saved search is created through the older REST client, and its entity id is then
        // looked up in the store by name.
        assertEquals(201, rest.put("/user/search/BacklogOfBACK", mapOf("q" to "project: BACK #Unresolved")).status)
        val search = TrackerStore.store.transactional(readonly = true) { XdSavedQuery.all().asSequence().first { it.name == "BacklogOfBACK" }.entity.toIdString() }
        assertEquals(200, api("POST", "/agiles/$board?fields=id", """{"backlog":{"id":"$search"}}""").first)
        val issues = listOf("BACK-1", "BACK-2").map { rest.get("/issue/$it").json["entityId"].asText() }
        // Subscribes to the live updates of the board's first sprint.
        val events = subscribe(api("GET", "/agiles/$board/sprints?fields=id").second!![0]["id"].asText())
        // The preemptive timeout keeps a blocking events.next() from hanging the test.
        assertTimeoutPreemptively(Duration.ofSeconds(30)) {
            // The first event's data holds the subscription id.
            val subscription = TrackerClient.JSON.readTree(events.next().second)["id"].asText()
            // The request is copied with its headers, and the subscription header is added so that
            // the backlog tree is tied to this subscription.
            val tree = http.send(HttpRequest.newBuilder(request("POST", "/agiles/$board/backlogIssueTree?fields=id", "[]"), { _, _ -> true })
                    .header("X-Live-Update-Subscription", subscription).build(), HttpResponse.BodyHandlers.ofString()).body()
            // Both unresolved issues are in the backlog, in creation order.
            assertEquals(issues, TrackerClient.JSON.readTree(tree).map { it["id"].asText() })
            command("BACK-2", "State Fixed")
            // Other events are skipped until a backlogChanged event arrives.
            val changed = generateSequence { events.next() }.first { it.first == "backlogChanged" }.second
            // Once resolved, BACK-2 no longer matches the "#Unresolved" search, and the event
            // reports it by entity id.
            assertTrue(changed.contains("\"id\":\"${issues[1]}\"") && changed.contains("\"matches\":false"), changed)
        }
    }

    @Test
    fun `a board is cloned with its sprints under a name of its own, and the clone deleted`() {
        val board = board("CLONE")
        sprint(board, """{"name":"Alpha"}""")
        val (cloned, copy) = api("POST", "/agiles/$board/clone?fields=id,name,sprints(name)")
        assertEquals(200, cloned, copy.toString())
        // The clone gets a name of its own, "CLONE 2".
        assertEquals("CLONE 2", copy!!["name"].asText())
        // The clone keeps the sprints and their order.
        assertEquals(listOf("Unscheduled", "Alpha"), copy["sprints"].map { it["name"].asText() })
        val id = copy["id"].asText()
        assertEquals(200, api("DELETE", "/agiles/$id").first)
        // After the delete, the clone's id is gone from the board list.
        assertTrue(id !in api("GET", "/agiles?fields=id").second!!.map { it["id"].asText() })
    }

    @Test
    fun `a board whose sprints follow the Fix versions field is cloned for a client that accepts any type`() {
        val board = board("CLOV")
        // a version that another board of the project adds, which this board has no sprint for
        val other = api("POST", "/agiles?template=version&fields=id", """{"name":"Other","projects":[{"id":"${projectId("CLOV")}"}]}""").second!!
        sprint(other["id"].asText(), """{"name":"Alpha"}""")
        command("CLOV-1", "Fix versions Alpha")
        val response = http.send(request("POST", "/agiles/$board/clone?fields=name", accept = "*/*"), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, response.statusCode(), response.body())
        // The name shows the clone worked even with a project version that this board has no
        // sprint for.
        assertEquals("CLOV 2", TrackerClient.JSON.readTree(response.body())["name"].asText())
    }

    @Test
    fun `a new issue whose state has a column goes to the board's default sprint`() {
        val board = board("DEF")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        // Makes Alpha the board's default sprint.
        assertEquals(200, api("POST", "/agiles/$board/sprints/$alpha?fields=id", """{"isDefault":true}""").first)
        // The two new issues are DEF-3 (Open) and DEF-4 (Submitted).
        listOf("Open", "Submitted").forEach { assertEquals(201, rest.put("/issue", mapOf("project" to "DEF", "summary" to it, "state" to it)).status) }
        // Only DEF-3 is in Alpha; Submitted has no column on this board.
        assertEquals(listOf("DEF-3"), sprintIssues(board)["Alpha"])
    }

    @Test
    fun `a board with an estimation field sums its issues' estimations by column and in all`() {
        val board = board("TIME")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        // Sets the board's estimation field.
        assertEquals(200, api("POST", "/agiles/$board?fields=id", """{"estimationField":{"id":"${fieldId("Estimation")}"}}""").first)
        // Each command puts the issue in Alpha, sets its state and sets its estimation.
        command("TIME-1", "Board TIME Alpha State Open Estimation 3h")
        command("TIME-2", "Board TIME Alpha State Fixed Estimation 1d")
        val view = api("GET", "/agiles/$board/sprints/$alpha?fields=board(timeTrackingData(estimation),columns(timeTrackingData(estimation)))").second!!["board"]
        // Estimations come back in minutes: 3h is 180, and 1d is expected as 480, that is 8 hours.
        assertEquals(listOf(180, 480), view["columns"].map { it["timeTrackingData"]["estimation"].asInt() })
        // The board total is 180 + 480 = 660.
        assertEquals(660, view["timeTrackingData"]["estimation"].asInt())
    }

    @Test
    fun `a subscriber of a sprint's live updates hears of a change of an issue on it`() {
        val board = board("LIVE")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        command("LIVE-1", "Board LIVE Alpha")
        // Subscribes after LIVE-1 is already in the sprint.
        val events = subscribe(alpha)
        assertTimeoutPreemptively(Duration.ofSeconds(30)) {
            // The first event acknowledges the subscription.
            assertEquals("subscribed", events.next().first)
            command("LIVE-1", "State Fixed")
            // The next event after the state change must be issueChanged for LIVE-1.
            val event = events.next()
            assertEquals("issueChanged", event.first)
            assertTrue(event.second.contains("\"idReadable\":\"LIVE-1\""), event.second)
        }
    }

    /** The live updates of the sprint as (event, data) pairs; the first names the subscription in its data. */
    private fun subscribe(sprint: String): Iterator<Pair<String, String>> {
        // Opens the event stream and waits at most 10 seconds for the response headers; the body
        // is then read line by line.
        val lines = http.sendAsync(request("GET", "/sprintLiveUpdates/$sprint", accept = "text/event-stream"), HttpResponse.BodyHandlers.ofLines())
                .get(10, TimeUnit.SECONDS).body().iterator()
        // Keeps only event and data lines and pairs them two by two. This expects each event to
        // have exactly one "event:" line followed by one "data:" line.
        return generateSequence { lines.next() }.filter { it.startsWith("event:") || it.startsWith("data:") }.chunked(2)
                .map { (event, data) -> event.removePrefix("event: ") to data.removePrefix("data: ") }.iterator()
    }

    @Test
    fun `a new sprint given the previous one takes its unresolved issues, the resolved ones stay`() {
        val board = board("NEXT")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        command("NEXT-1", "Board NEXT Alpha")
        command("NEXT-2", "Board NEXT Alpha State Fixed")
        // Naming Alpha as the previous sprint moves its unresolved issues into Beta.
        sprint(board, """{"name":"Beta","previousSprint":{"id":"$alpha"}}""")
        assertEquals(listOf("NEXT-2"), sprintIssues(board)["Alpha"])
        // NEXT-1 is unresolved, so it moves to Beta; NEXT-2 is Fixed, so it stays in Alpha.
        assertEquals(listOf("NEXT-1"), sprintIssues(board)["Beta"])
    }

    @Test
    fun `a board is seen only by those it is visible for, and changed only by those who may update it`() {
        val board = board("SEEN")
        // Creates a second user without any special rights.
        rest.put("/admin/user/bob", mapOf("fullName" to "Bob", "email" to "bob@localhost", "password" to "Secret123x"))
        val bob = "bob:Secret123x"
        // The new user sees no boards at first.
        assertEquals(emptyList<String>(), api("GET", "/agiles?fields=id", credentials = bob).second!!.map { it["id"].asText() })
        val allUsers = TrackerStore.store.transactional(readonly = true) { XdUserGroup.allUsers.entity.toIdString() }
        // Once the board is visible to all users, the new user sees it.
        assertEquals(200, api("POST", "/agiles/$board?fields=id", """{"visibleFor":{"id":"$allUsers"}}""").first)
        assertTrue(board in api("GET", "/agiles?fields=id", credentials = bob).second!!.map { it["id"].asText() })
        // The new user still may not change the board and gets 403.
        assertEquals(403, api("POST", "/agiles/$board?fields=id", """{"name":"Bob's"}""", credentials = bob).first)
    }

    @Test
    fun `a board with an archived project takes no change of its settings`() {
        val board = board("KEEP")
        rest.put("/admin/project/ARCH", mapOf("projectName" to "Archived", "projectLeadLogin" to TrackerClient.ROOT))
        // The project is archived directly in the store.
        TrackerStore.store.transactional { XdProject.findByKey("ARCH")!!.archived = true }
        // Adding the archived project is accepted, but the name sent along with it is not applied.
        assertEquals(200, api("POST", "/agiles/$board?fields=id", """{"projects":[{"id":"${projectId("KEEP")}"},{"id":"${projectId("ARCH")}"}],"name":"Kept"}""").first)
        assertEquals("KEEP", api("GET", "/agiles/$board?fields=name").second!!["name"].asText(), "the settings beside the projects are left")
        // Once the board holds an archived project, even a plain rename is refused.
        assertEquals(400, api("POST", "/agiles/$board?fields=id", """{"name":"Renamed"}""").first)
        // The archived project was added after KEEP.
        assertEquals(listOf("KEEP", "ARCH"), api("GET", "/agiles/$board?fields=name,projects(shortName)").second!!["projects"].map { it["shortName"].asText() })
    }

    @Test
    fun `a column's WIP limit takes no minimum above its maximum`() {
        val board = board("WIP")
        stateColumns(board)
        // The first column is Open.
        val open = api("GET", "/agiles/$board/columnSettings?fields=columns(id)").second!!["columns"][0]["id"].asText()
        // A minimum above the maximum is rejected with 400.
        assertEquals(400, api("POST", "/agiles/$board/columnSettings/columns/$open?fields=id", """{"wipLimit":{"min":5,"max":1}}""").first)
        // A maximum alone is accepted.
        val (set, column) = api("POST", "/agiles/$board/columnSettings/columns/$open?fields=wipLimit(min,max)", """{"wipLimit":{"max":2}}""")
        assertEquals(200, set)
        assertEquals(2, column!!["wipLimit"]["max"].asInt())
    }

    @Test
    fun `swimlanes of a field's values come a page at a time`() {
        val board = board("LANE")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        val priority = fieldId("Priority")
        assertEquals(200, api("POST", "/agiles/$board?fields=id",
                """{"swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"$priority"}}}""").first)
        command("LANE-1", "Board LANE Alpha Priority Major State Open")
        // Fetches one page of swimlanes. The "$" in the paging parameter names is URL-encoded.
        val page = { skip: Int, top: Int ->
            api("GET", "/agiles/$board/sprints/$alpha?fields=board(trimmedSwimlanes(name,cells(issues(idReadable))))&" +
                    URLEncoder.encode("\$skipSwimlanes", "UTF-8") + "=$skip&" + URLEncoder.encode("\$topSwimlanes", "UTF-8") + "=$top")
                    .second!!["board"]["trimmedSwimlanes"]
        }
        // One swimlane per Priority value, in the field's order.
        assertEquals(listOf("Show-stopper", "Critical", "Major", "Normal", "Minor"), page(0, 10).map { it["name"].asText() })
        val second = page(2, 1)
        // Skipping 2 and taking 1 leaves only the third value, Major.
        assertEquals(listOf("Major"), second.map { it["name"].asText() })
        // LANE-1 is in the Open cell; the Fixed cell is empty.
        assertEquals(listOf(listOf("LANE-1"), emptyList()), second[0]["cells"].map { it["issues"].ids() })
    }

    @Test
    fun `swimlanes of issues hold their subtasks`() {
        val board = board("ISW")
        stateColumns(board)
        val alpha = sprint(board, """{"name":"Alpha"}""")
        // Uses Type=Feature issues as swimlanes.
        val (set, settings) = api("POST", "/agiles/$board?fields=swimlaneSettings(field(id),values(name))",
                """{"swimlaneSettings":{"${'$'}type":"IssueBasedSwimlaneSettings","enabled":true,"field":{"id":"${fieldId("Type")}"},"values":[{"name":"Feature"}]}}""")
        assertEquals(200, set, settings.toString())
        // The settings come back with the field and the value that were sent.
        assertEquals(listOf(fieldId("Type"), "Feature"), listOf(settings!!["swimlaneSettings"]["field"]["id"].asText(), settings["swimlaneSettings"]["values"][0]["name"].asText()))
        command("ISW-1", "Fix versions Alpha Type Feature State Open")
        // ISW-2 becomes a subtask of ISW-1.
        command("ISW-2", "Fix versions Alpha Type Bug State Open subtask of ISW-1")
        val lanes = api("GET", "/agiles/$board/sprints/$alpha?fields=board(trimmedSwimlanes(name,cells(issues(idReadable))))").second!!["board"]["trimmedSwimlanes"]
        // Only ISW-1, the Feature issue, becomes a swimlane.
        assertEquals(listOf("ISW-1"), lanes.map { it["name"].asText() })
        // ISW-2 appears under it in the Open cell.
        assertEquals(listOf(listOf("ISW-2"), emptyList()), lanes[0]["cells"].map { it["issues"].ids() })
    }
}
