/*
 * Shows a stored external auth module through the ExternalAuthModule API, with each getter reading
 * the wrapped entity inside legacyTransactional. Group mappings are wrapped one by one in a
 * private GroupMapping that keeps the module wrapper it came from. getAuthModule therefore returns
 * that same object without another lookup, while the mapped group is wrapped through the
 * container's user group DAO.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.auth.module.rest.client.api.AuthModuleGroupMapping
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassBaseAuthModule
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModuleGroupMapping
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.query.toList

/** A module that asks an outside system, as the API shows it: its URL, whether it is on, and its group mappings. */
abstract class JetPassExternalAuthModule<out XD : XdExternalAuthModule>(xd: XD, container: JetPassDAOContainer) :
    JetPassBaseAuthModule<XD>(xd, container), ExternalAuthModule {

    override fun isEnabled(): Boolean = legacyTransactional { xd.isEnabled }

    override fun getUrl(): String? = legacyTransactional { xd.url }

    /**
     * Kept apart from url; ExternalAuthModuleProvider.updateEntity stores serverUrl as the url
     * when the item's url is null.
     */
    override fun getServerUrl(): String? = legacyTransactional { xd.serverUrl }

    override fun isAllowedCreateNewUsers(): Boolean = legacyTransactional { xd.isAllowedCreateNewUsers }

    override fun getGroupMappings(): Iterable<AuthModuleGroupMapping> = legacyTransactional {
        // The mappings are listed inside the transaction, and this module is handed to each so it
        // points back here.
        xd.groupMappings.toList().map { GroupMapping(it, this, container) }
    }

    /**
     * A mapping's fields are not read up front; each getter opens its own legacyTransactional
     * call.
     */
    private class GroupMapping(xd: XdAuthModuleGroupMapping, private val module: ExternalAuthModule, container: JetPassDAOContainer) :
        JetPassUUIDItem<XdAuthModuleGroupMapping>(xd, container), AuthModuleGroupMapping {
        override fun getAuthModule(): ExternalAuthModule = module
        override fun getExternalGroupName(): String = legacyTransactional { xd.externalGroupName }
        override fun getGroup(): UserGroup = legacyTransactional { xd.group.wrap(container.jetPassUserGroupDAO) }
    }
}
