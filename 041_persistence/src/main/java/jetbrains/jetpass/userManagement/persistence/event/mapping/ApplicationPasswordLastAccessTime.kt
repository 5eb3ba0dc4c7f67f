/*
 * Exposes XdApplicationPassword's lastAccessTime, a nullable Joda DateTime, as a mutable property
 * reference that the application password mapping uses.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword
import kotlin.reflect.KMutableProperty1
import org.joda.time.DateTime

public val applicationPasswordLastAccessTime: KMutableProperty1<XdApplicationPassword, DateTime?> = XdApplicationPassword::lastAccessTime
