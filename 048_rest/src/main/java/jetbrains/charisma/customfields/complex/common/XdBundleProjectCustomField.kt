package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

/** A project field whose values come from a bundle. */
class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>(TrackerStore)

    /**
     * FAIL: a bundle cannot be deleted while a project field still uses it.
     */
    override var bundle: XdBundle<*> by xdLink1(XdBundle, onTargetDelete = OnDeletePolicy.FAIL)

    /**
     * The value goes into the bundle itself, so every field using that bundle gets it.
     */
    fun addValue(name: String): XdField = bundle.addValue(name)

    /** "bundle": the name of the bundle of the field's kind that the values come from. */
    override var additionalParameters: Map<String, String>
        get() = mapOf("bundle" to bundle.name)
        set(value) {
            /**
             * Only the "bundle" key is read. Without it the bundle stays as it was; the name is
             * looked up through the prototype's type.
             */
            value["bundle"]?.let { bundle = (prototype.type as XdCustomFieldType<*>).findBundle(it) }
        }
}
