/*
 * Stores one rule of an external auth module: users the outside system puts in the group named
 * externalGroupName are placed in the hub group. The module holds these rules as its groupMappings
 * children, and each rule must name a hub group.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/** Users in the outside system's group of this name are put into the hub group. */
class XdAuthModuleGroupMapping(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthModuleGroupMapping>("JPAuthModuleGroupMapping")

    /**
     * The child side of XdExternalAuthModule.groupMappings; setting it also adds this rule to that
     * module's list.
     */
    var authModule: XdExternalAuthModule? by xdLink0_1(XdExternalAuthModule::groupMappings)
    /**
     * Trimmed on write, so " admins " is stored as "admins".
     */
    var externalGroupName by xdRequiredStringProp(trimmed = true)
    /**
     * CASCADE: deleting the hub group deletes this rule too.
     */
    var group: XdBaseUserGroup by xdLink1(XdBaseUserGroup, onTargetDelete = CASCADE)

    override val presentation: String
        get() = externalGroupName
}
