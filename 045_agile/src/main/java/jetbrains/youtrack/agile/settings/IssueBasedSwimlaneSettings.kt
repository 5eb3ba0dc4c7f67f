package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.api.rest.RestPublic

import kotlinx.dnq.toXd

@RestPublic
open class IssueBasedSwimlaneSettings : SwimlaneSettings() {

    override val xdEntity: XdIssueBasedSwimlaneSettings
        get() = entity.toXd()

    companion object {
        val CHILD_TO_PARENT_LINK_ID: String
            get() = issueLinkTypeAux.subtask.getProperty("targetToSourceAssociationName") as String

        val ISSUES: String = "Issue"
    }

    var values: Collection<SwimlaneValue> by delegate<Collection<SwimlaneValue>> { mutableListOf<SwimlaneValue>() }

    override var field: FilterField by delegate<FilterField> { FilterField() }

    var defaultCardType : SwimlaneValue? by nullableDelegate<SwimlaneValue> { null }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // The cast throws if a different settings type is passed, so callers must pair like with
        // like.
        that as IssueBasedSwimlaneSettings
        // Values are copied from the incoming settings as a whole collection.
        apply(that, IssueBasedSwimlaneSettings::values) { that.values }
        apply(that, IssueBasedSwimlaneSettings::field)
        apply(that, IssueBasedSwimlaneSettings::defaultCardType)
    }
}
