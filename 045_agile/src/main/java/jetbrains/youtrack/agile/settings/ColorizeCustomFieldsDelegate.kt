package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

/** Whether the cards show the colours of their fields' values: the board's own flag. */
internal class ColorizeCustomFieldsDelegate : PropertyDelegate<Agile, Boolean>() {
    /**
     * Reads the stored board's flag directly; setting it changes nothing else.
     */
    override fun getValue(thisRef: Agile, property: KProperty<*>): Boolean = thisRef.xdEntity.colorizeCustomFields

    override fun setValue(thisRef: Agile, property: KProperty<*>, value: Boolean) {
        thisRef.xdEntity.colorizeCustomFields = value
    }
}
