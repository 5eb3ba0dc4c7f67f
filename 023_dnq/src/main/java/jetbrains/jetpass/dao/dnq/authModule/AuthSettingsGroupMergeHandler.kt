/*
 * Handles a merge of two user groups by moving auto-join links in auth modules from the removed
 * group to the staying one, so modules that auto-joined users to the removed group now use the
 * staying group.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.merge.group.GroupMergeHandler

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class AuthSettingsGroupMergeHandler : GroupMergeHandler {
    override fun merge(removed: XdUserGroup, staying: XdUserGroup) {
        // The matching modules are copied into a list before the loop edits autoJoinGroups, the
        // very link the query filters on.
        XdAuthModule.query(XdAuthModule::autoJoinGroups contains removed).toList()
                .forEach {
                    it.autoJoinGroups.remove(removed)
                    it.autoJoinGroups.add(staying)
                }
    }

}
