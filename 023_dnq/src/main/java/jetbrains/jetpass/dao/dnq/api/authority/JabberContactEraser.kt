/*
 * Adds the stored name of the Jabber contact's jabber property, resolved for XdJabberContact, to
 * the builder's erased values.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

object JabberContactEraser : (EraserBuilder<in XdJabberContact>) -> Unit by {
    it.erasedValues.add(JabberContactJabberProperty.getDBName(XdJabberContact::class.entityType))
}
