/*
 * Adds the stored name of the email contact's email property, resolved for XdEmailContact, to the
 * builder's erased values.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

object EmailContactEraser : (EraserBuilder<in XdEmailContact>) -> Unit by {
    it.erasedValues.add(EmailContactEmailProperty.getDBName(XdEmailContact::class.entityType))
}
