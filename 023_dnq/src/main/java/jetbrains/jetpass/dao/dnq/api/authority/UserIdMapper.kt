/*
 * Function object that can be passed wherever a history-entity-to-string mapper is expected.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID

/**
 * Maps [XdHistoryUUID] to its uuid.
 */
internal object UserIdMapper: (XdHistoryUUID) -> String {
    /**
     * Returns the uuid property unchanged.
     */
    override fun invoke(it: XdHistoryUUID): String = it.uuid
}
