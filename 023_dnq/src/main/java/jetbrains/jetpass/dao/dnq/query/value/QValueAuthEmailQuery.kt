/*
 * Supplies a lambda that, each time it is invoked, queries XdEmailContact entities whose details
 * are not null.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

internal val QValueAuthEmailQuery: () -> XdQuery<XdEmailContact> = {
    XdEmailContact.query(XdEmailContact::details ne null)
}
