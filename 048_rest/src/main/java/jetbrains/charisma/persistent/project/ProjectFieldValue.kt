package jetbrains.charisma.persistent.project

import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdProject

/** A project named by its short name in a search. */
class ProjectFieldValue(override val fieldValue: XdProject) : IFieldValue<XdProject>
