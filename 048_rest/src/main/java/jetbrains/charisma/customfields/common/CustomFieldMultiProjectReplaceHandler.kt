package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.persistent.XdProject

/** Moves what a part keeps about a custom field to another one when the field is replaced in the projects. */
interface CustomFieldMultiProjectReplaceHandler {
    /**
     * [projects] are the projects the replacement is made in.
     */
    fun handleReplace(from: XdCustomFieldPrototype, to: XdCustomFieldPrototype, projects: Iterable<XdProject>)
}
