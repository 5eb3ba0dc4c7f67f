package jetbrains.charisma.customfields.persistence

import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/** The custom fields of the project, in their order. */
val XdProject.fields: XdQuery<XdProjectCustomField>
    get() = XdProjectCustomField.all().query(XdProjectCustomField::project eq this).asSequence().sortedBy { it.ordinal }.asQuery(XdProjectCustomField)

/** The project's field with this name, compared without regard to case. */
fun getProjectCustomField(project: XdProject, name: String): XdProjectCustomField? =
        project.fields.asSequence().firstOrNull { it.prototype.name.equals(name.trim(), ignoreCase = true) }

/** The project's field made from the prototype. */
fun XdProject.findProjectField(prototype: XdAbstractCustomFieldPrototype): XdProjectCustomField? =
        fields.asSequence().firstOrNull { it.prototype == prototype }
