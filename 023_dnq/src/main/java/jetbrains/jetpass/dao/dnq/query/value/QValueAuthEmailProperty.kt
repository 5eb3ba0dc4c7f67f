/*
 * Holds an unbound reference to the email property of XdEmailContact.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

internal val QValueAuthEmailProperty = XdEmailContact::email
