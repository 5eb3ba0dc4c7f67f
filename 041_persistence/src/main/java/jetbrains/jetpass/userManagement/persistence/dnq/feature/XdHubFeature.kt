package jetbrains.jetpass.userManagement.persistence.dnq.feature

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

/** A feature that an administrator turns on or off, by its key. */
class XdHubFeature(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdHubFeature>("JPHubFeature") {
        /**
         * Keys are unique, so at most one feature matches. Null when none does.
         */
        fun find(key: String): XdHubFeature? = query(XdHubFeature::key eq key).firstOrNull()
    }

    /**
     * Unique across features; a second feature with a key already in use is refused.
     */
    var key by xdRequiredStringProp(unique = true)
    var enabled by xdBooleanProp()

    /** The users, groups and teams the feature is on for, when it is not on for everybody. */
    val scopeHolders: XdMutableQuery<XdAuthorityHolder> by xdLink0_N(XdAuthorityHolder, "scopes", onDelete = CLEAR, onTargetDelete = CLEAR)

    /**
     * Reads the links into a new list on every access; a list already taken does not show later
     * changes.
     */
    val scopes: List<XdAuthorityHolder>
        get() = scopeHolders.toList()

    /**
     * Shown by its key, the one field that tells features apart.
     */
    override val presentation: String
        get() = key
}
