package com.jetbrains.bundle.start

import java.nio.file.Path
import java.util.Collections
import java.util.Properties
import org.subethamail.smtp.server.SMTPServer

/** The program started as its start does, for the tests: on a free port, with its data in [dataDir] and the [other] settings given. */
fun startProgram(dataDir: Path, vararg other: Pair<String, String>): BundleStart {
    val settings = Properties().apply { other.forEach { (key, value) -> setProperty(key, value) } }
    settings.setProperty(BundleStart.PORT, "0")
    settings.setProperty(BundleStart.DATA_DIR, dataDir.toString())
    return BundleStart(settings, BundleStart.bundleParts()).also { it.start() }
}

/** An SMTP server on this machine that keeps each mail it gets as "recipient\ndata"; [start] points the hub's SMTP settings at it. */
class MailCatcher {
    val mails: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = SMTPServer.port(0).hostName("localhost").messageHandler { _, _, to, data -> mails += "$to\n${String(data)}" }.build()

    fun start() {
        server.start()
        mapOf("enable" to "true", "host" to "localhost", "port" to "${server.portAllocated}", "from" to "hub@localhost")
            .forEach { (key, value) -> System.setProperty("jetbrains.hub.smtp.$key", value) }
    }

    fun stop() = server.stop()
}
