package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

/** A module that asks an outside system at a URL; its group mappings put users into hub groups. */
abstract class XdExternalAuthModule(entity: Entity) : XdUserCreationAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdExternalAuthModule>("JPExternalAuthModule")

    var url by xdStringProp(trimmed = true)
    var isEnabled by xdBooleanProp()
    /**
     * Children of the module: deleting the module deletes them.
     */
    val groupMappings: XdMutableQuery<XdAuthModuleGroupMapping> by xdChildren0_N(XdAuthModuleGroupMapping::authModule)

    /** How long to wait for the outside system to connect and to answer, in milliseconds (0 for no limit). */
    var connectionTimeout by xdIntProp()
    var readTimeout by xdIntProp()

    /** The outside system's address; the same as url. */
    var serverUrl: String?
        get() = url
        set(value) {
            url = value
        }

    /**
     * Both flags are set after init(name), so new external modules start enabled and allowed to
     * create users. A subclass that wants other values must set them after this call.
     */
    protected fun init(name: String?, url: String?) {
        init(name)
        this.url = url
        isEnabled = true
        isAllowedCreateNewUsers = true
    }
}
