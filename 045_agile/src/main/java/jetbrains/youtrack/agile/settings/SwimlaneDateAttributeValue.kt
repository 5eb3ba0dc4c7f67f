/*
 * Wraps a DateAttributeValue as a swimlane value, passing id, name, settings, local id and issue
 * filtering through to it, while doFind returns the instance itself. The constructor argument
 * defaults to null, but every member except doFind and getWrappedEntity dereferences it with !!,
 * so these members throw NullPointerException on an instance built without one.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.findProjectField

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.DateAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery

open class SwimlaneDateAttributeValue @JvmOverloads constructor(private val value: DateAttributeValue? = null) :
        DelegateProvider<SwimlaneDateAttributeValue>(), SwimlaneAttributeValue {

    private var entity : Entity? = null

    override val id: String
        get() = value!!.id.toString()

    override val name: String? get() = value!!.name

    /**
     * Jackson leaves this getter out of JSON, so the board is not serialized with each value.
     */
    @get:JsonIgnore
    override val agileEntity: XdAgile get() = swimlaneSettings.parent

    override val swimlaneSettings: XdAttributeBasedSwimlaneSettings
        get() = value!!.settings

    override fun filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue> = value!!.filterIssues(issues)

    override fun doFind(): SwimlaneDateAttributeValue = this

    override fun getWrappedEntity(): Entity? = entity

    /**
     * This is the same numeric id that id returns as a string.
     */
    override fun getEntityLocalId(): Long = value!!.id

    /**
     * The result is true when the swimlane's field exists in the project, and false when the
     * settings have no field.
     */
    override fun matchesProject(project: XdProject): Boolean {
        return swimlaneSettings.field?.let { project.findProjectField(it) } != null
    }
}
