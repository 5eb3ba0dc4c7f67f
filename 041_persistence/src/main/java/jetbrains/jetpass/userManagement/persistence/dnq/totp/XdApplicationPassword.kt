package jetbrains.jetpass.userManagement.persistence.dnq.totp

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver

/**
 * Resolved lazily from Spring on first access, so the context must be up before this property is
 * read.
 */
private val accessLogSaver: AccessLogSaver by SpringUtils.bean()
