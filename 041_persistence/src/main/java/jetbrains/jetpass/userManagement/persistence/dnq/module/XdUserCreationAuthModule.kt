package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdBooleanProp

/** A module that may create a user for a login it does not know yet. */
abstract class XdUserCreationAuthModule(entity: Entity) : XdAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserCreationAuthModule>("JPUserCreationAuthModule")

    /**
     * False unless set; XdExternalAuthModule.init turns it on for the modules it starts.
     */
    var isAllowedCreateNewUsers by xdBooleanProp()
}
