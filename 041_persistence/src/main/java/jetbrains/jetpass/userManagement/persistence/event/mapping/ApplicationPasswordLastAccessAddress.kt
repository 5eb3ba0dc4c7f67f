/*
 * Exposes XdApplicationPassword's nullable lastAccessAddress as a mutable property reference; the
 * application password mapping passes it to map with null.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword
import kotlin.reflect.KMutableProperty1

public val applicationPasswordLastAccessAddress: KMutableProperty1<XdApplicationPassword, String?> = XdApplicationPassword::lastAccessAddress
