/*
 * Exposes issue-based swimlane settings through REST-visible properties backed by an
 * XdIssueBasedSwimlaneSettings record. Reads wrap the stored data in SwimlaneValue objects, and
 * writes store only names on the record. updateFrom runs the base class copy first, then copies
 * values, field and defaultCardType from another instance.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.stored

import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

@RestPublic
open class IssueBasedSwimlaneSettings : SwimlaneSettings() {

    /**
     * Recomputed from entity by toXd on every read.
     */
    override val xdEntity: XdIssueBasedSwimlaneSettings
        get() = entity.toXd()

    companion object {
        // Read from the subtask link type on each access; the cast throws if that property is not
        // a String.
        val CHILD_TO_PARENT_LINK_ID: String
            get() = issueLinkTypeAux.subtask.getProperty("targetToSourceAssociationName") as String

        val ISSUES: String = "Issue"
    }

    /**
     * Writes keep only names and drop values whose name is null, so values named "A", null and "B"
     * are stored as ["A", "B"].
     */
    var values: Collection<SwimlaneValue> by delegate { Stored<Collection<SwimlaneValue>>({ SwimlaneValuesCollection(it) }, { s, v -> s.stringValues = v.mapNotNull { it.name } }) }

    override var field: FilterField by delegate { stored<IssueBasedSwimlaneSettings, FilterField>(XdIssueBasedSwimlaneSettings::field) }

    /**
     * Writing null clears the stored name, because v?.name is then null.
     */
    var defaultCardType : SwimlaneValue? by nullableDelegate { Stored<SwimlaneValue?>({ s -> s.xdEntity.defaultCardType?.let { SwimlaneValue(it, s) } }, { s, v -> s.defaultCardType = v?.name }) }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Throws ClassCastException for any other Entity type; the smart cast lets the next line
        // read that.values.
        that as IssueBasedSwimlaneSettings
        apply(that, IssueBasedSwimlaneSettings::values) { that.values }
        apply(that, IssueBasedSwimlaneSettings::field)
        apply(that, IssueBasedSwimlaneSettings::defaultCardType)
    }

    /** A property that the stored settings keep in their own fields, read and written by [get] and [set]. */
    private class Stored<T>(val get: (IssueBasedSwimlaneSettings) -> T, val set: (XdIssueBasedSwimlaneSettings, T) -> Unit) : PropertyDelegate<IssueBasedSwimlaneSettings, T>() {
        override fun getValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>): T = get(thisRef)

        /**
         * Writes go to the Xd record rather than to the wrapper itself.
         */
        override fun setValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>, value: T) = set(thisRef.xdEntity, value)
    }
}
