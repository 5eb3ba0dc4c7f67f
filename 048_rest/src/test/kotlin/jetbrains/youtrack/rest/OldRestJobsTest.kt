/*
 * End-to-end tests of the old REST API. Setup starts the program on a fresh temporary directory,
 * logs in as root and creates project DEMO, and the per-class lifecycle shares all of these among
 * the tests. Issues made by one test stay in DEMO for the others. Teardown stops the program, then
 * deletes its data.
 */
package jetbrains.youtrack.rest

import com.jetbrains.bundle.start.startProgram
import com.jetbrains.bundle.start.BundleStart
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The jobs of the tracker's old REST API, through /rest as the start hosts it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OldRestJobsTest {
    /**
     * A new directory each run, removed in teardown.
     */
    private val dataDir: Path = Files.createTempDirectory("tracker-rest")
    private lateinit var start: BundleStart
    private lateinit var root: TrackerClient

    @BeforeAll
    fun startProgram() {
        start = startProgram(dataDir)
        root = TrackerClient("http://localhost:${start.port}")
        assertEquals(200, root.login(TrackerClient.ROOT, TrackerClient.ROOT_PASSWORD).status)
        assertEquals(201, root.put("/admin/project/DEMO", mapOf("projectName" to "Demo", "projectLeadLogin" to TrackerClient.ROOT)).status)
    }

    @AfterAll
    fun stopProgram() {
        start.stop()
        dataDir.toFile().deleteRecursively()
    }

    /**
     * Extra params are added after project and summary, so a key given by the caller overrides
     * them. A status other than 201 fails with the answer body as the message; the id is the last
     * segment of Location.
     */
    private fun newIssue(summary: String, params: Map<String, String> = emptyMap()): String {
        val answer = root.put("/issue", mapOf("project" to "DEMO", "summary" to summary) + params)
        assertEquals(201, answer.status, answer.body)
        return answer.header("Location")!!.substringAfterLast('/')
    }

    @Test
    fun `a user made in the hub logs in to the tracker with its hub password, a wrong one is refused`() {
        // The user is made in the hub, not in the tracker, and the hub answers with its id.
        val hubId = root.postToHub("/users?fields=id", """{"login":"hubert","name":"Hubert"}""").json["id"].asText()
        // Gives the hub user a login and a plain password.
        root.postToHub("/users/$hubId/userdetails", """{"type":"LoginuserdetailsJSON","login":"hubert","password":{"type":"PlainpasswordJSON","value":"hub-secret"}}""")
        val other = TrackerClient(root.base)
        // A wrong password answers 403, and the user is still unknown to the tracker (404).
        assertEquals(403, other.login("hubert", "wrong").status)
        assertEquals(404, root.get("/admin/user/hubert").status)
        // Without a login, the client is refused with 401.
        assertEquals(401, other.get("/project/all").status)
        assertEquals(200, other.login("hubert", "hub-secret").status)
        // After the first good login the tracker has the user, with the hub's full name, and with
        // the hub id as ringId.
        assertEquals("Hubert", other.get("/user/current").json["fullName"].asText())
        assertEquals(hubId, root.get("/admin/user/hubert").json["ringId"].asText())
        // The second constructor argument is basic credentials as login:password; right ones can
        // read projects, while wrong ones answer 401.
        assertEquals(200, TrackerClient(root.base, "hubert:hub-secret").get("/project/all").status)
        assertEquals(401, TrackerClient(root.base, "hubert:wrong").get("/project/all").status)
    }

    @Test
    fun `a login without a password is refused as a bad request`() {
        // Only the login is sent, and a missing password answers 400, unlike the 403 given for a
        // wrong one above.
        assertEquals(400, TrackerClient(root.base).post("/user/login", mapOf("login" to TrackerClient.ROOT)).status)
    }

    @Test
    fun `projects are created, listed and read`() {
        assertEquals(201, root.put("/admin/project/LIST", mapOf("projectName" to "Listed", "projectLeadLogin" to TrackerClient.ROOT)).status)
        // The short name is taken, so the second PUT answers 409 even with another project name.
        assertEquals(409, root.put("/admin/project/LIST", mapOf("projectName" to "Again", "projectLeadLogin" to TrackerClient.ROOT)).status)
        val all = root.get("/project/all").json
        assertTrue(all.any { it["shortName"].asText() == "LIST" }, all.toString())
        val bean = root.get("/admin/project/LIST").json
        assertEquals("Listed", bean["name"].asText())
        // The lead is shown by login.
        assertEquals(TrackerClient.ROOT, bean["lead"].asText())
    }

    @Test
    fun `an issue is created, read, updated and deleted`() {
        // Description, priority and type are given as creation params alongside project and
        // summary.
        val id = newIssue("Crash on start", mapOf("description" to "It *crashes*", "priority" to "Critical", "type" to "Bug"))
        val issue = root.get("/issue/$id").json
        // Fields are mapped by name: summary holds plain text, while Priority and Type hold
        // arrays, hence the [0].
        val fields = issue["field"].associate { it["name"].asText() to it["value"] }
        assertEquals("Crash on start", fields["summary"]!!.asText())
        assertEquals("Critical", fields["Priority"]!![0].asText())
        assertEquals("Bug", fields["Type"]!![0].asText())
        assertEquals(200, root.post("/issue/$id", mapOf("summary" to "Crash on first start")).status)
        // /issue/byid answers summary as a top-level member, unlike the field list of /issue.
        assertEquals("Crash on first start", root.get("/issue/byid/$id").json["summary"].asText())
        // An empty summary is refused with 400.
        assertEquals(400, root.post("/issue/$id", mapOf("summary" to "")).status)
        assertEquals(200, root.get("/issue/$id/exists").status)
        assertEquals(200, root.delete("/issue/$id").status)
    }

    @Test
    fun `a deleted issue is found neither by its id nor by its entity id`() {
        val id = newIssue("Soon gone")
        // The entity id is a second handle to the issue, checked below as gone as well.
        val entityId = root.get("/issue/$id").json["entityId"].asText()
        assertEquals(200, root.delete("/issue/$id").status)
        listOf("/issue/$id", "/issue/$id/exists", "/issue/$entityId").forEach { assertEquals(404, root.get(it).status, it) }
        // Updating the deleted issue answers 404 too.
        assertEquals(404, root.post("/issue/$id", mapOf("summary" to "Back again")).status)
    }

    @Test
    fun `issues are found by query and counted`() {
        newIssue("Search target alpha", mapOf("priority" to "Minor"))
        newIssue("Search target beta", mapOf("priority" to "Major"))
        // Project, Priority and the word target all apply, so only the Minor issue is found.
        val found = root.get("/issue", mapOf("filter" to "project: DEMO Priority: Minor target")).json["issue"]
        assertEquals(1, found.size(), found.toString())
        // With rough set to false, the count is expected to be exactly 2.
        assertEquals(2, root.get("/issue/count", mapOf("filter" to "Search target", "rough" to "false")).json["value"].asInt())
    }

    @Test
    fun `attachments are added, listed, downloaded and deleted`() {
        val id = newIssue("With a file")
        // Uploads notes.txt holding hello as a file of the issue.
        val added = root.upload("/issue/$id/attachment", "notes.txt", "hello")
        assertEquals(201, added.status, added.body)
        val list = root.get("/issue/$id/attachment").json["fileUrl"]
        assertEquals(1, list.size(), list.toString())
        // Each fileUrl entry has the download url and the attachment id.
        assertEquals("hello", root.download(list[0]["url"].asText()))
        val attachmentId = list[0]["id"].asText()
        assertEquals(200, root.delete("/issue/$id/attachment/$attachmentId").status)
        // With no attachments the fileUrl member may be absent, which is counted as 0.
        assertEquals(0, root.get("/issue/$id/attachment").json["fileUrl"]?.size() ?: 0)
        // Attachment changes come newest first, and each is classed by whether its removed list is
        // empty.
        val history = root.get("/event/issueEvents/$id").json.map { it["change"] }.filter { it?.get("member")?.asText() == "attachments" }
        // The expected order is the removal, then the earlier addition, both of notes.txt.
        assertEquals(listOf("REMOVE" to "notes.txt", "ADD" to "notes.txt"), history.map { c ->
            if (c["removed"]["fileUrl"].isEmpty) "ADD" to c["added"]["fileUrl"][0]["name"].asText() else "REMOVE" to c["removed"]["fileUrl"][0]["name"].asText() })
    }

    @Test
    fun `an attachment downloads with basic credentials`() {
        val id = newIssue("With a file for basic")
        assertEquals(201, root.upload("/issue/$id/attachment", "basic.txt", "by basic").status)
        // A second client that authenticates with root's basic credentials instead of a login.
        val basic = TrackerClient(root.base, "${TrackerClient.ROOT}:${TrackerClient.ROOT_PASSWORD}")
        assertEquals("by basic", basic.download(basic.get("/issue/$id/attachment").json["fileUrl"][0]["url"].asText()))
    }

    @Test
    fun `users are created, listed and put in groups`() {
        // Alice gets a full name, email and password at creation.
        assertEquals(201, root.put("/admin/user/alice", mapOf("fullName" to "Alice", "email" to "alice@example.com", "password" to "pw")).status)
        assertEquals("Alice", root.get("/admin/user/alice").json["fullName"].asText())
        assertTrue(root.get("/admin/user").json.any { it["login"].asText() == "alice" })
        assertEquals("alice", root.get("/user/alice").json["login"].asText())
        // Adding the user to a group that does not exist answers 404.
        assertEquals(404, root.post("/admin/user/alice/group/Nobody").status)
        val groups = root.get("/admin/user/alice/group").json
        // A new user is already in All Users.
        assertTrue(groups.any { it["name"].asText() == "All Users" }, groups.toString())
    }

    @Test
    fun `a search is saved and, as a folder, finds the issues of its query`() {
        newIssue("Saved search target", mapOf("priority" to "Minor"))
        // A search with no query answers 400.
        assertEquals(400, root.put("/user/search/Broken").status)
        assertEquals(201, root.put("/user/search/Minors", mapOf("projectShortName" to "DEMO", "q" to "Priority: Minor")).status)
        // The stored query has the project prepended as project: DEMO.
        assertEquals("project: DEMO Priority: Minor", root.get("/user/search/Minors").json["value"].asText())
        // A query meant to find no issues, for the folder check below.
        assertEquals(201, root.put("/user/search/None", mapOf("q" to "no-such-words")).status)
        // a command is understood in the projects of the issues that the folder finds
        val styles = listOf("Minors", "None").map { folder ->
            root.get("/command/underline", mapOf("folder" to folder, "command" to "Critical")).json["range"][0]["styleClass"].asText() }
        // The expected style of the first range is field under Minors and error under None.
        assertEquals(listOf("field", "error"), styles)
    }

    @Test
    fun `the query language suggests and highlights`() {
        // caret 4 sits at the end of Prio, and Priority must be among the options.
        val intellisense = root.get("/issue/intellisense", mapOf("filter" to "Prio", "caret" to "4")).json
        assertTrue(intellisense["item"].any { it["option"].asText() == "Priority" }, intellisense.toString())
        // caret 18 is the end of Priority: Critical (8 letters, colon, space, 8 letters), and the
        // answer's ranges must include a field style.
        val highlighted = root.get("/issue/intellisense", mapOf("filter" to "Priority: Critical", "caret" to "18")).json["range"]
        assertTrue(highlighted.any { it["styleClass"].asText() == "field" }, highlighted.toString())
    }

    @Test
    fun `a command runs on an issue and comments it`() {
        val id = newIssue("Needs triage")
        // Braces hold the two-word State value, and the comment is added along with the command.
        val answer = root.post("/issue/$id/execute", mapOf("command" to "Priority Major State {In Progress}", "comment" to "Looking at it"))
        assertEquals(200, answer.status, answer.body)
        val issue = root.get("/issue/$id").json
        val fields = issue["field"].associate { it["name"].asText() to it["value"] }
        assertEquals("Major", fields["Priority"]!![0].asText())
        assertEquals("In Progress", fields["State"]!![0].asText())
        assertEquals("Looking at it", root.get("/issue/$id/comment").json[0]["text"].asText())
        // A value that Priority does not have answers 400.
        assertEquals(400, root.post("/issue/$id/execute", mapOf("command" to "Priority Nonsense")).status)
        val parent = newIssue("Parent")
        // One command makes two links to the parent.
        assertEquals(200, root.post("/issue/$id/execute", mapOf("command" to "subtask of $parent relates to $parent")).status)
        val links = root.get("/issue/$id/link").json.map { l -> listOf("typeName", "source", "target").map { l[it].asText() } }
        // Links are read as type, source and target: the subtask link runs from the parent to the
        // issue, and the relates link runs from the issue to the parent.
        assertEquals(setOf(listOf("Subtask", parent, id), listOf("Relates", id, parent)), links.toSet())
        // Linking to an issue that does not exist answers 400.
        assertEquals(400, root.post("/issue/$id/execute", mapOf("command" to "depends on NOPE-1")).status)
    }

    @Test
    fun `commands and searches are completed and underlined`() {
        val id = newIssue("For completion")
        // caret 4 is the end of Crit, and Critical must be offered.
        val suggest = root.get("/command/suggest", mapOf("issueIds" to id, "command" to "Crit", "caret" to "4")).json
        assertTrue(suggest["item"].any { it["option"].asText() == "Critical" }, suggest.toString())
        val underline = root.get("/command/underline", mapOf("issueIds" to id, "command" to "Critical bogus")).json["range"]
        // Two words give two ranges in order: Critical as a field value and bogus as an error.
        assertEquals(listOf("field", "error"), underline.map { it["styleClass"].asText() })
        // Search queries are underlined through their own path, with a field style expected for
        // Priority.
        val search = root.get("/search/underline", mapOf("query" to "Priority: Critical")).json["range"]
        assertTrue(search.any { it["styleClass"].asText() == "field" }, search.toString())
    }

    @Test
    fun `time tracking of a project is set and its kinds of work changed`() {
        assertEquals(201, root.put("/admin/project/TIME", mapOf("projectName" to "Timed", "projectLeadLogin" to TrackerClient.ROOT)).status)
        // A new project's settings are read as disabled.
        assertEquals(false, root.get("/admin/project/TIME/timetracking").json["enabled"].asBoolean())
        // Listing kinds of work answers 400 while tracking is disabled.
        assertEquals(400, root.get("/admin/project/TIME/timetracking/worktype").status)
        // Fields are referred to by name, and this PUT as JSON turns tracking on.
        val settings = """{"enabled":true,"estimation":{"name":"Estimation"},"spentTime":{"name":"Spent time"}}"""
        assertEquals(200, root.send("PUT", "/admin/project/TIME/timetracking", body = settings, contentType = "application/json").status)
        val read = root.get("/admin/project/TIME/timetracking").json
        assertEquals("Spent time", read["spentTime"]["name"].asText())
        assertEquals(200, root.delete("/admin/project/TIME/timetracking/worktype/Testing").status)
        // Removing Testing leaves the other two, in this order.
        assertEquals(listOf("Development", "Documentation"), root.get("/admin/project/TIME/timetracking/worktype").json.map { it["name"].asText() })
        assertEquals(200, root.put("/admin/project/TIME/timetracking/worktype/Testing").status)
        // Adding Testing back gives three kinds again.
        assertEquals(3, root.get("/admin/project/TIME/timetracking/worktype").json.size())
        val wrongField = """{"estimation":{"name":"Priority"}}"""
        // Priority cannot serve as the estimation field, so this answers 400.
        assertEquals(400, root.send("PUT", "/admin/project/TIME/timetracking", body = wrongField, contentType = "application/json").status)
    }
}
