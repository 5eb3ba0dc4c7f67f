package jetbrains.charisma.customfields.rest

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

/** A custom field (its prototype, shared by the projects) as the gap REST API shows it. */
open class CustomField : XdDatabaseEntity() {
    var name: String? by string()

    /**
     * The wrapped entity is read as a custom field prototype, so this resource holds only
     * prototypes.
     */
    override val xdEntity: XdCustomFieldPrototype get() = entity.toXd()
}
