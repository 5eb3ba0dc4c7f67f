/*
 * Stores attribute-based swimlanes as a link to a field prototype plus child XdAttributeValue
 * entities, one per value name. The string values are read and written through those children. The
 * swimlane ids are the children's local ids in ascending order, and the work on each issue is
 * handed to BundleFieldSettingsLogic.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1

/** Swimlanes made of chosen values of a field: one swimlane per value, the other issues in the orphan row. */
class XdAttributeBasedSwimlaneSettings(entity: Entity) : XdSwimlaneSettings(entity) {
    companion object : XdNaturalEntityType<XdAttributeBasedSwimlaneSettings>("AttributeBasedSwimlaneSettings", LegacyStoreContainer)

    /**
     * The link is cleared when the prototype is deleted; after that, filterFieldNullable is null.
     */
    var field: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)
    val values by xdChildren0_N(XdAttributeValue::parent)

    override val filterFieldNullable: IField?
        get() = this.field?.let { categorizedFieldService.findCategorizedField(it.entity) }

    override var stringValues: Iterable<String>
        get() = values.asSequence().map { it.name }.toList()
        set(value) {
            // Updates by difference, so kept values keep their entities and therefore their local
            // ids, which are the swimlane ids. For example, old A, B and new B, C delete A, keep B
            // and add C.
            val names = value.toList()
            values.asSequence().filter { it.name !in names }.toList().forEach { it.delete() }
            val kept = values.asSequence().map { it.name }.toSet()
            names.filter { it !in kept }.forEach { name -> values.add(XdAttributeValue.new { this.name = name }) }
        }

    override val filterSwimlanesQuery: String get() = ""

    override fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long> = values.asSequence().map { it.entityId.localId }.sorted().toList()

    override val settingsLogic: SwimlaneSettingsLogic get() = BundleFieldSettingsLogic(this)
}
