package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import org.springframework.stereotype.Service

/** The wrappers of all kinds of swimlane settings, chosen by the stored entity's type. */
@Service("swimlaneSettingsWrapperCollection")
class SwimlaneSettingsWrappers {
    private val wrappers: List<SwimlaneSettingsWrapper> = listOf(AttributeBasedSwimlaneSettingsWrapper(), IssueBasedSwimlaneSettingsWrapper())

    /**
     * The first wrapper whose type equals the entity's type is used. A type that no wrapper knows
     * throws instead of giving null.
     */
    fun wrap(settings: Entity): SwimlaneSettings =
            (wrappers.firstOrNull { it.type == settings.type } ?: throw IllegalStateException("No swimlane settings of type ${settings.type}"))
                    .wrapSwimlaneSettings(settings)
}
