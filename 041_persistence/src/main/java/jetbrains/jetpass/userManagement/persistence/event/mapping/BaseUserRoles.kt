/*
 * Exposes XdBaseUser's roles collection as a read-only property reference over a star-projected
 * mutable query.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

public val baseUserRoles: KProperty1<XdBaseUser, XdMutableQuery<*>> = XdBaseUser::roles
