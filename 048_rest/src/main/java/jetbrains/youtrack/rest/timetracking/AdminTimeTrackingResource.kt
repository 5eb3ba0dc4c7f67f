/*
 * Lets administrators read and partly update a project's time tracking settings, and list, add or
 * remove the project's work item types. Every endpoint resolves the project path parameter through
 * the projectById transformer and checks a permission on it first: READ_WORK_ITEM for the two
 * reads and UPDATE_PROJECT for each change. The settings update maps estimation and spent time
 * names to project custom fields through findPeriodField, which rejects fields that don't exist or
 * aren't of period type. The work type endpoints call assertTimeTrackingEnabled before touching
 * the type set.
 */
package jetbrains.youtrack.rest.timetracking

import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.charisma.rest.HasPermissionSecurityConstraint
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.timetracking.pojo.TimeTrackingSettings
import jetbrains.youtrack.rest.timetracking.pojo.WorkItemType
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd

import javax.ws.rs.BadRequestException
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import org.springframework.stereotype.Component

@Transactional
@Component("old.timetracking.rest.AdminTimeTrackingResource")
@Path("/admin/project/{project}/timetracking")
@Produces("application/json;charset=UTF-8", "application/xml;charset=UTF-8")
class AdminTimeTrackingResource() : Resource {

    @GET
    fun get(@Transformer("projectById") @PathParam("project") projectEntity: Entity): TimeTrackingSettings {
        HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, projectEntity)
        val project = projectEntity.toXd<XdProject>()

        // Wraps the project's settings entity in the transfer object that is returned as JSON or
        // XML.
        val settings = TimeTrackingSettings(project.timeTrackingSettings)

        return settings
    }

    @PUT
    fun put(
            @Transformer("projectById") @PathParam("project") projectEntity: Entity,
            settings: TimeTrackingSettings
    ): Response {
        HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, projectEntity)
        val project = projectEntity.toXd<XdProject>()

        val tts = project.timeTrackingSettings

        // Only fields present in the request body are applied. A null enabled, estimation or
        // spentTime leaves the stored value unchanged, so a body carrying only enabled=true just
        // turns tracking on.
        settings.enabled?.let { tts.enabled = it }
        settings.estimation?.let {
            // An estimation object without a name is a client error (400); it is not treated as
            // clearing the field.
            val name = it.name ?: throw BadRequestException()
            tts.estimate = findPeriodField(project, name)
        }
        settings.spentTime?.let {
            val name = it.name ?: throw BadRequestException()
            tts.spentTime = findPeriodField(project, name)
        }

        flush()
        return Response.ok().build()
    }

    @GET
    @Path("/worktype")
    fun getWorkType(@Transformer("projectById") @PathParam("project") projectEntity: Entity): List<WorkItemType> {
        HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, projectEntity)
        val project = projectEntity.toXd<XdProject>()

        assertTimeTrackingEnabled(project)

        // Each stored work item type is converted to its transfer object, and the list is built
        // with toList before returning.
        return project.timeTrackingSettings.workItemTypes.asSequence().map { WorkItemType(it) }.toList()
    }

    @PUT
    @Path("/worktype/{type}")
    fun addWorkType(@Transformer("projectById") @PathParam("project") projectEntity: Entity,
                    @Transformer("workTypeById") @PathParam("type") type: XdWorkItemType): Response {
        HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, projectEntity)
        val project = projectEntity.toXd<XdProject>()

        assertTimeTrackingEnabled(project)

        val workItemTypes = project.timeTrackingSettings.workItemTypes
        // The membership check makes adding idempotent: a second PUT with the same type still
        // answers 200 and adds no duplicate.
        if (type !in workItemTypes) {
            workItemTypes.add(type)
        }
        return Response.ok().build()
    }

    @DELETE
    @Path("/worktype/{type}")
    fun deleteWorkType(@Transformer("projectById") @PathParam("project") projectEntity: Entity,
                       @Transformer("workTypeById") @PathParam("type") type: XdWorkItemType): Response {
        HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, projectEntity)
        val project = projectEntity.toXd<XdProject>()

        assertTimeTrackingEnabled(project)

        val workItemTypes = project.timeTrackingSettings.workItemTypes
        // Likewise, deleting a type that is not in the set is not an error and still returns 200.
        if (type in workItemTypes) {
            workItemTypes.remove(type)
        }
        return Response.ok().build()
    }

    // Looks up the project field by name and requires it to be of period type.
    private fun findPeriodField(project: XdProject, name: String): XdPeriodProjectCustomField {
        val field = getProjectCustomField(project, name)
        // The field!! dereference below relies on field being non-null once this call returns.
        assertExist("Project custom field", field, name, true)
        if (field!!.prototype.type != periodFieldType) {
            // Both branches raise the same message; only a field that is not removed has its
            // entity attached to the validation error.
            if (field.isRemoved) {
                throw ConstraintsValidationException(UserConstraintValidationException("$name field should have period type."))
            } else {
                throw ConstraintsValidationException(UserConstraintValidationException("$name field should have period type.",
                        field.entity as TransientEntity))
            }
        }
        // The cast relies on the type check above: a field whose prototype has the period field
        // type is taken to be an XdPeriodProjectCustomField.
        return field as XdPeriodProjectCustomField
    }
}
