/*
 * Wraps XdJabberContact::jabber as a named mutable property singleton that JabberContactEraser
 * resolves.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import kotlin.reflect.KMutableProperty1

object JabberContactJabberProperty : KMutableProperty1<XdJabberContact, String?> by XdJabberContact::jabber
