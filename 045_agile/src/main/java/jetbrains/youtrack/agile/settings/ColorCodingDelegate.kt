/*
 * Maps the board's colour coding between the stored entity and its REST wrapper.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd

/** The board's colour coding, as the REST entity of its kind; null removes it. */
internal class ColorCodingDelegate : PropertyDelegate<Agile, ColorCoding?>() {
    override fun getValue(thisRef: Agile, property: KProperty<*>): ColorCoding? = Agile.wrapColorCoding(thisRef.xdEntity.colorCoding)

    override fun setValue(thisRef: Agile, property: KProperty<*>, value: ColorCoding?) {
        // Keeps the old coding so it can be deleted once it is replaced or removed. Setting the
        // same coding again leaves it in place.
        val old = thisRef.xdEntity.colorCoding
        thisRef.xdEntity.colorCoding = value?.entity?.toXd<XdCardColorCoding>()
        if (old != null && old != thisRef.xdEntity.colorCoding) old.delete()
    }
}
