package jetbrains.jetpass.userManagement.accessLog

/** Keeps the last access (time, address, agent) of tokens and application passwords, saved in the background. */
interface AccessLogSaver {
    fun flush()
    fun stopJobProcessor()
}
