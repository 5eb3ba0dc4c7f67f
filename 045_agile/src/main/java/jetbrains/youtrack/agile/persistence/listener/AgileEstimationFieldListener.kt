/*
 * When one custom field prototype replaces another, every board whose timePrototype is the
 * replaced prototype is found by query and pointed at the replacement, so no board keeps a
 * reference to the old prototype.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.common.CustomFieldPrototypeReplaceListener
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.XdAgile
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class AgileEstimationFieldListener : CustomFieldPrototypeReplaceListener {
    override fun replace(from: XdCustomFieldPrototype, to: XdCustomFieldPrototype) {
        XdAgile.query(XdAgile::timePrototype eq from).toList().forEach {
            it.timePrototype = to
        }
    }
}
