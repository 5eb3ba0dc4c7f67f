/*
 * Wraps XdUser::profile as a named mutable property singleton; unlike the profile's own links, its
 * value is non-null.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlin.reflect.KMutableProperty1

object UserProfileProperty : KMutableProperty1<XdUser, XdProfile> by XdUser::profile
