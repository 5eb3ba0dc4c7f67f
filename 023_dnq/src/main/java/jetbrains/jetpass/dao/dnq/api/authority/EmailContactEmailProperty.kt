/*
 * Wraps XdEmailContact::email as a named mutable property singleton used when resolving its stored
 * name.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.reflect.KMutableProperty1

object EmailContactEmailProperty : KMutableProperty1<XdEmailContact, String?> by XdEmailContact::email
