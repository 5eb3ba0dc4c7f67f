/*
 * Exposes XdGravatar's non-null existenceChecked flag as a read-only Boolean property reference.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import kotlin.reflect.KProperty1

public val gravatarExistenceChecked: KProperty1<XdGravatar, Boolean> = XdGravatar::existenceChecked
