package jetbrains.jetpass.dao.dnq.api.security

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

/**
 * What the current principal may do with entities of one type. A null entity asks about the
 * type as a whole; full asks for the whole entity rather than its basic fields.
 */
interface Security<XD : XdEntity> {
    /**
     * full defaults to false, so callers who omit it are asking only about basic fields.
     */
    fun canRead(xd: XD?, full: Boolean = false): Boolean

    fun canUpdate(xd: XD?): Boolean

    fun canDelete(xd: XD?): Boolean

    /**
     * The entities of the query the principal may read.
     */
    fun filter(unsecured: XdQuery<XD>): XdQuery<XD>
}
