package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.youtrack.core.security.Operation
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

/** Custom field prototypes as stored entities. */
object CustomFieldPrototypeImpl {
    /** The prototypes that every one of the projects has a field of which the user may read. */
    fun filterFieldsAccessibleInAllProjects(prototypes: Iterable<Entity>, projects: Iterable<Entity>): Iterable<Entity> {
        // Projects are converted once, not once per prototype.
        val xdProjects = projects.map { it.toXd<XdProject>() }
        return prototypes.filter { prototype ->
            val xdPrototype = prototype.toXd<XdCustomFieldPrototype>()
            // With no projects, every prototype is kept, since all is true on an empty list.
            xdProjects.all { project -> project.findProjectField(xdPrototype)?.isAccessible(Operation.READ) == true }
        }
    }
}
