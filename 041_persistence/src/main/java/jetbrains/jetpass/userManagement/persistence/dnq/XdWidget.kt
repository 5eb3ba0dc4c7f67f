/*
 * Installed dashboard widget, kept by a unique trimmed key that also names it in events; its
 * manifest text is stored as a blob, its capabilities and application names as string sets.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdSetProp

/** A dashboard widget installed in the hub: its manifest and what it can do. */
class XdWidget(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdWidget>("JPWidget")

    var key by xdRequiredStringProp(unique = true, trimmed = true)
    var version by xdRequiredStringProp()
    var manifest by xdRequiredBlobStringProp()
    /**
     * Being sets, duplicates collapse and order is not kept.
     */
    var capabilities by xdSetProp<XdWidget, String>()
    var applicationNames by xdSetProp<XdWidget, String>()
    var disabled by xdBooleanProp()
    var installedFromRepository by xdBooleanProp()

    override val presentation: String
        get() = key
}
