package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.complex.common.XdFieldValue
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.query.asSequence

/** A value kept in the store that stands for the values named the same in the board's projects. */
abstract class DatabaseAttributeValue : XdDatabaseEntity(), AttributeValue {
    abstract override val xdEntity: XdFieldValue

    abstract override val field: IField

    abstract override val agileEntity: XdAgile

    /** The names of the project values this one stands for. */
    open val presentation: String? get() = xdEntity.fields.firstOrNull()?.name ?: name

    /** Renames the project values to the presentation [that] gives. */
    protected fun updateValue(that: Entity) {
        // Throws ClassCastException when [that] is not a value of this kind.
        that as DatabaseAttributeValue
        // A request that leaves the presentation out renames nothing, and so does a null
        // presentation.
        if (!that.provides(DatabaseAttributeValue::presentation)) return
        val newName = that.presentation ?: return
        // Copied to a list before renaming so the query being walked does not change. Every
        // project value gets the one new name.
        xdEntity.fields.toList().forEach { it.name = newName }
    }

    /** Adds a value named like [that] to the bundles of the field in the board's projects that the user may change. */
    protected fun newBundleValue(that: Entity) {
        val name = (that as DatabaseAttributeValue).name ?: return
        // A nameless value adds nothing. A bundle shared by several projects gets the value only
        // once, and bundles the user may not update are skipped.
        agileEntity.projects.asSequence()
                .mapNotNull { it.findProjectField(xdEntity.customField) as? XdBundleProjectCustomField }
                .map { it.bundle }.distinct()
                .filter { it.isAccessible(Operation.UPDATE) }
                .forEach { it.addValue(name) }
    }
}
