package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

// Keeps the query only when the current user may read all users, otherwise yields an empty query.
class FilterReadableIfCanReadUser(val full: Boolean) : (XdQuery<XdEmailContact>) -> XdQuery<XdEmailContact> {
    /**
     * With full set, access is all or nothing: either the whole query is kept, or nothing is
     * returned.
     */
    override fun invoke(query: XdQuery<XdEmailContact>): XdQuery<XdEmailContact> {
        // The empty query keeps the XdEmailContact entity type, so callers can still chain further
        // query steps.
        return if (daoContainer.jetPassUserDAO.security.canReadAll(this.full)) query else XdEmailContact::class.java.entityType.emptyQuery()
    }
}
