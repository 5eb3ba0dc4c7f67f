/*
 * Customizes the child delegate for an Agile's color coding, so a read takes colorCoding from the
 * board's xdEntity and converts it with Agile.wrapColorCoding, while every other behavior stays
 * with ChildWrapper.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.helpers.ChildWrapper
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

private class ColorCodingChildWrapper(clazz: Class<ColorCoding>, property: KProperty1<Agile, *>, metadata: LinkMetaData<Agile, ColorCoding?>) : ChildWrapper<Agile, ColorCoding>(clazz, property, metadata) {
    /**
     * The property argument is not consulted, because the value always comes from
     * thisRef.xdEntity.
     */
    public override fun getValue(thisRef: Agile, property: KProperty<*>): ColorCoding? {
        return Agile.wrapColorCoding(thisRef.xdEntity.colorCoding)
    }
}
