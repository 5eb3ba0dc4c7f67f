package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.EntityContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery

/**
 * Describes one value of an attribute-based swimlane. The board and the filter field are both read
 * from the swimlane settings. Implementers supply an id, issue filtering by that value, doFind
 * returning a SwimlaneAttributeValue, and a check of whether the value applies to a given project.
 */
interface SwimlaneAttributeValue : AttributeValue, EntityContainer<Entity> {
    val id : String

    override val agileEntity: XdAgile get() = swimlaneSettings.parent

    val swimlaneSettings: XdAttributeBasedSwimlaneSettings

    override val field: IField get() = swimlaneSettings.filterField

    fun filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue>

    fun doFind(): SwimlaneAttributeValue

    fun matchesProject(project: XdProject): Boolean
}
