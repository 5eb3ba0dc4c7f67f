/*
 * Exposes XdApplicationPassword's nullable passwordHash as a mutable property reference, which
 * supports both reading and assigning.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword
import kotlin.reflect.KMutableProperty1

public val applicationPasswordHash: KMutableProperty1<XdApplicationPassword, String?> = XdApplicationPassword::passwordHash
