package com.jetbrains.bundle.start

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.Base64
import java.util.Collections
import java.util.Properties
import org.subethamail.smtp.server.SMTPServer

/** The program started as its start does, for the tests: on a free port, with its data in [dataDir] and the [other] settings given. */
fun startProgram(dataDir: Path, vararg other: Pair<String, String>): BundleStart {
    // Given settings go first, so the port and data folder below always override them.
    val settings = Properties().apply { other.forEach { (key, value) -> setProperty(key, value) } }
    settings.setProperty(BundleStart.PORT, "0")
    settings.setProperty(BundleStart.DATA_DIR, dataDir.toString())
    return BundleStart(settings, BundleStart.bundleParts()).also { it.start() }
}

/**
 * The program started in a JVM of its own (the hub and the tracker keep their state in statics) with its data in [dataDir], on
 * [port] (none: the port its settings give), with its output in out.log there. [awaitProgram] waits until it has started.
 */
fun startProgramProcess(port: Int?, dataDir: File): Process = ProcessBuilder(listOfNotNull(ProcessHandle.current().info().command().get(),
    "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
    "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), port?.let { "-D${BundleStart.PORT}=$it" },
    "-D${BundleStart.DATA_DIR}=$dataDir", BundleStart::class.java.name)).redirectErrorStream(true).redirectOutput(File(dataDir.apply { mkdirs() }, "out.log")).start()

fun awaitProgram(process: Process, port: Int) {
    val deadline = System.currentTimeMillis() + 180_000
    val started = HttpRequest.newBuilder(URI.create("http://localhost:$port/start/api/bundle/started")).build()
    // A refused connection counts as not started yet. It is polled every half second with a new
    // client.
    while (runCatching { HttpClient.newHttpClient().send(started, HttpResponse.BodyHandlers.discarding()).statusCode() }.getOrNull() != 200) {
        // Fails at once if the process has died, or after 180 seconds.
        check(process.isAlive && System.currentTimeMillis() < deadline) { "the program on port $port did not start" }
        Thread.sleep(500)
    }
}

/** Makes a user with a password in the hub at [hubUrl], as its administrator (the default one) does through its REST API. */
fun addHubUser(hubUrl: String, login: String, password: String) {
    fun post(path: String, json: String) = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("$hubUrl/api/rest$path"))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:PleaseChangeMyPassword1".toByteArray())).build(),
        HttpResponse.BodyHandlers.ofString()).body()
    // Creates the user, then sets its login and password in a second call. The first "id" in the
    // answer is taken; none makes this throw.
    val id = Regex("\"id\":\"([^\"]+)\"").find(post("/users?fields=id", """{"login":"$login","name":"$login"}"""))!!.groupValues[1]
    // Signs in with the hub's default administrator credentials.
    post("/users/$id/userdetails", """{"type":"LoginuserdetailsJSON","login":"$login","password":{"type":"PlainpasswordJSON","value":"$password"}}""")
}

/** An SMTP server on this machine that keeps each mail it gets as "recipient\ndata"; [start] points the hub's SMTP settings at it. */
class MailCatcher {
    /**
     * Synchronized because the SMTP server adds mails from its own threads.
     */
    val mails: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Port 0 picks a free port. The data is decoded as UTF-8.
     */
    private val server = SMTPServer.port(0).hostName("localhost").messageHandler { _, _, to, data -> mails += "$to\n${String(data)}" }.build()

    fun start() {
        server.start()
        // Set only after start, since the allocated port is known only then. These are JVM-wide
        // properties, so they reach every hub started later in this JVM.
        mapOf("enable" to "true", "host" to "localhost", "port" to "${server.portAllocated}", "from" to "hub@localhost")
            .forEach { (key, value) -> System.setProperty("jetbrains.hub.smtp.$key", value) }
    }

    fun stop() = server.stop()
}
