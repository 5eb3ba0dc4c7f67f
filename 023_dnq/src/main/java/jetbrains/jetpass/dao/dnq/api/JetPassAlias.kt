package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID

/**
 * A former id of an item, read when the alias is made so that it can be used outside the
 * transaction.
 */
class JetPassAlias(xd: XdHistoryUUID) : Alias {
    /**
     * Copied here, because xd can only be read inside its transaction.
     */
    override val name: String = xd.uuid
}
