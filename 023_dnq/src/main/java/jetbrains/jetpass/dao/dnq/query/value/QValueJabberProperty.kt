/*
 * Holds an unbound reference to the jabber property of XdJabberContact.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

internal val QValueJabberProperty = XdJabberContact::jabber
