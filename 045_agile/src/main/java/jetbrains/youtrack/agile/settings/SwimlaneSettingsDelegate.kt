package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

/** The board's swimlane settings, as the REST entity of their kind; null removes them. */
internal class SwimlaneSettingsDelegate : PropertyDelegate<Agile, SwimlaneSettings?>() {
    override fun getValue(thisRef: Agile, property: KProperty<*>): SwimlaneSettings? =
            thisRef.xdEntity.swimlaneSettings?.let { getSwimlaneSettingsWrappers().wrap(it.entity) }

    override fun setValue(thisRef: Agile, property: KProperty<*>, value: SwimlaneSettings?) {
        // Null unlinks the settings. Unlike the colour coding, the old settings entity is not
        // deleted here.
        thisRef.xdEntity.swimlaneSettings = value?.xdEntity
    }
}
