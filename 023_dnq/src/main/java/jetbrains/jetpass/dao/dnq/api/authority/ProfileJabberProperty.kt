/*
 * Wraps XdProfile::jabber as a named mutable property singleton that points to a nullable
 * XdJabberContact.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.reflect.KMutableProperty1

object ProfileJabberProperty : KMutableProperty1<XdProfile, XdJabberContact?> by XdProfile::jabber
