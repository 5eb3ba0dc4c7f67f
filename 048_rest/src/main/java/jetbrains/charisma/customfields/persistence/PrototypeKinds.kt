package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/** Whether the field can hold an estimation (a number or a period of time). */
val XdAbstractCustomFieldPrototype.isEstimationField: Boolean
    get() = type.let { it == periodFieldType || it == integerFieldType || it == floatFieldType }

/** The fields of this type. */
val CustomFieldType<*, *>.prototypes: XdQuery<XdCustomFieldPrototype>
    get() = XdCustomFieldPrototype.query(XdCustomFieldPrototype::typeName eq name)

/** The project fields (of the prototype, when given) that the user may access as asked. */
fun getPermittedProjectCustomFields(user: XdUser, access: Security.CustomFieldsAccess, prototype: XdAbstractCustomFieldPrototype? = null): XdQuery<XdProjectCustomField> =
        XdProjectCustomField.all().asSequence()
                .filter { prototype == null || it.prototype == prototype }
                .filter { access == Security.CustomFieldsAccess.UNSORTED_READ && it.isAccessible(Operation.READ, user) }
                .toList().asQuery(XdProjectCustomField)
