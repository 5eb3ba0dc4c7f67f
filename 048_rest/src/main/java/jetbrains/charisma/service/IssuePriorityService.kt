package jetbrains.charisma.service

import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

object IssuePriorityService {
    /**
     * The priority the text names in the project: a name, or the number of the priority in its
     * bundle's order (0 is the first).
     */
    @JvmStatic
    fun parsePriorityValue(project: Entity, text: String): Any {
        // When the project has no priority field, every text is refused as a bad request.
        val field = issuePriority.getProjectField(project.toXd<XdProject>())
                ?: throw BadRequestException("The project has no priority field")
        // A value the field reads from the text wins, so a priority named "1" is found by its name
        // before any ordinal is tried.
        field.createValueFromString(text)?.let { return it }
        // Surrounding spaces are ignored, so " 2 " picks the priority whose ordinal is 2.
        val ordinal = text.trim().toIntOrNull()
        // Only bundle fields have ordinals; any other kind of field ends in the unknown-priority
        // error.
        val bundle = (field as? jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField)?.bundle
        return bundle?.sortedValues?.firstOrNull { it.ordinal == ordinal }
                ?: throw BadRequestException("Unknown priority [$text]")
    }
}
