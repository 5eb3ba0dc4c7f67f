package jetbrains.hub.server.maintenance.logging

/** Where the hub writes its logs: the folder of the system property "hub.logs.dir", else "logs". */
object Log4j2Factory {
    /**
     * Read once, on first use of the object. A relative path resolves against the working
     * directory.
     */
    val LOG_FOLDER: String = System.getProperty("hub.logs.dir", "logs")
}
