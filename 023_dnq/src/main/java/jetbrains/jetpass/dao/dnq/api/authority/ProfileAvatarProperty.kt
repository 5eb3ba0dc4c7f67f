/*
 * Wraps XdProfile::avatar as a named mutable property singleton whose value may be null.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.reflect.KMutableProperty1

object ProfileAvatarProperty : KMutableProperty1<XdProfile, XdAvatar?> by XdProfile::avatar
