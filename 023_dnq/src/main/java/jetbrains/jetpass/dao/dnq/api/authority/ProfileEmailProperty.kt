/*
 * Wraps XdProfile::email as a named mutable property singleton that points to a nullable
 * XdEmailContact.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.reflect.KMutableProperty1

object ProfileEmailProperty : KMutableProperty1<XdProfile, XdEmailContact?> by XdProfile::email
