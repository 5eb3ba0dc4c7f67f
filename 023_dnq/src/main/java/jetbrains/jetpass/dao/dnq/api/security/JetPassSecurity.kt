package jetbrains.jetpass.dao.dnq.api.security

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import mu.KLogging

/**
 * Security that follows hub permissions of the current principal: one permission key for reading
 * and one for changing; a principal without the read permission sees nothing.
 */
open class JetPassSecurity<XD : XdEntity>(
    private val readPermissionKey: String,
    private val updatePermissionKey: String
) : Security<XD> {

    /**
     * The update permission implies read, so a principal who may change entities can also see
     * them.
     */
    override fun canRead(xd: XD?, full: Boolean): Boolean =
        hasPermission(readPermissionKey) || hasPermission(updatePermissionKey)

    override fun canUpdate(xd: XD?): Boolean = hasPermission(updatePermissionKey)

    override fun canDelete(xd: XD?): Boolean = hasPermission(updatePermissionKey)

    fun canCreate(): Boolean = hasPermission(updatePermissionKey)

    /**
     * This is all or nothing: the whole query or an empty one, with no check per entity.
     * canRead(null) uses the default full = false.
     */
    override fun filter(unsecured: XdQuery<XD>): XdQuery<XD> =
        checkPermission(unsecured) { if (canRead(null)) unsecured else unsecured.entityType.emptyQuery() }

    companion object : KLogging()
}
