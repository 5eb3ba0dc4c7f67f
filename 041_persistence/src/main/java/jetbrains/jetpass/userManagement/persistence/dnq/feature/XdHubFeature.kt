package jetbrains.jetpass.userManagement.persistence.dnq.feature

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

/** A feature that an administrator turns on or off, by its key. */
class XdHubFeature(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdHubFeature>("JPHubFeature") {
        fun find(key: String): XdHubFeature? = query(XdHubFeature::key eq key).firstOrNull()
    }

    var key by xdRequiredStringProp(unique = true)
    var enabled by xdBooleanProp()

    override val presentation: String
        get() = key
}
