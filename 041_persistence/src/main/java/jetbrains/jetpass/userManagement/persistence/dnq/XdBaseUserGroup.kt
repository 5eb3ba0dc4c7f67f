/*
 * Defines the abstract stored user group: a required unique name, an optional icon, child
 * subgroups, linked users and project teams, and a required resource record that mirrors the name.
 * Recursive queries walk down through subGroups (transitiveSubgroups, transitiveUsers) and up
 * through parentGroup (ancestorGroups, transitiveTeams, parentAuthorityHolders). Subclasses call
 * init after creation to set the UUID, name and a new resource. On save, beforeFlush checks the
 * name against project team names, resyncs the resource, notifies teams of member changes and
 * rejects a resource already owned by another group.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.toDataURI

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.none
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges

abstract class XdBaseUserGroup(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserGroup>("JPBaseUserGroup") {
        const val RESOURCE_TYPE = "user-group"

        /**
         * Starts from the input query and unions in each group's subgroups recursively, so the
         * result holds the inputs plus all descendants; for A with child B with child C, passing A
         * yields A, B and C.
         */
        fun closeSubGroupsReflective(groups: XdQuery<XdBaseUserGroup>): XdQuery<XdBaseUserGroup> {
            return groups.asSequence().fold(groups) { sum: XdQuery<XdBaseUserGroup>, group: XdBaseUserGroup ->
                if (group.subGroups.isNotEmpty) {
                    sum union closeSubGroupsReflective(group.subGroups)
                } else {
                    sum
                }
            }
        }

        /**
         * Keeps the resource key and name equal to the group name; beforeFlush calls it after a
         * rename.
         */
        private fun updateResourceForGroup(group: XdBaseUserGroup): XdResource {
            return group.resource.apply {
                key = group.name
                name = group.name
            }
        }

        /**
         * homeUrl stays null when getUrlDAO() returns null, and it reads group.uuid, so the UUID
         * must already be set.
         */
        fun createResourceForGroup(group: XdBaseUserGroup): XdResource {
            return XdResource.new().apply {
                key = group.name
                name = group.name
                type = RESOURCE_TYPE
                homeUrl = getUrlDAO()?.getServiceRelativeUserGroupUri(group.uuid)
                service = XdRoots.rootService
            }
        }

        // Picks the first candidate name that no existing group uses yet.
        fun findFreeName(baseName: String): String {
            // Candidates are baseName, then "baseName 2" through "baseName 999", then for id 1000
            // baseName plus a random UUID. The sequence is lazy, so each candidate runs one
            // lookup, and first stops at the first unused name.
            return (1..1000).asSequence().map { id ->
                when (id) {
                    1 -> baseName
                    in 2 .. 999 -> "$baseName $id"
                    else -> "$baseName ${UUID.randomUUID()}"
                }
            }.first { name -> all().none(XdBaseUserGroup::name eq name) }
        }
    }

    override val presentation: String
        get() = name

    override var name by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var autoJoin by xdBooleanProp()
    var requiredTwoFactorAuthentication by xdBooleanProp()

    var icon by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    val iconURL: String?
        get() = icon?.let { toDataURI(it) }

    val subGroups by xdChildren0_N(XdUserGroup::parentGroup)
    val transitiveSubgroups: XdQuery<XdBaseUserGroup>
        get() {
            return closeSubGroupsReflective(queryOf(this))
        }

    val users by xdLink0_N(XdBaseUser::groups, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    open val transitiveUsers: XdQuery<XdBaseUser>
        get() {
            // Users of this group and of every descendant, each counted once.
            return transitiveSubgroups.flatMapDistinct(XdBaseUserGroup::users)
        }

    val teams by xdLink0_N(XdProjectTeam::groups, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    val transitiveTeams: XdQuery<XdProjectTeam>
        get() {
            // Teams linked to this group or to any of its ancestors.
            return ancestorGroups.flatMapDistinct(XdBaseUserGroup::teams)
        }

    abstract val parentGroup: XdBaseUserGroup?
    val ancestorGroups: XdQuery<XdBaseUserGroup>
        get() {
            val group = parentGroup

            // Always includes this group, so a top-level group yields only itself.
            return if (group != null) queryOf(this) union group.ancestorGroups else queryOf(this)
        }
    val parentGroups: Sequence<XdBaseUserGroup>
        get() {
            // Unlike ancestorGroups, this starts at the parent and leaves this group out.
            return generateSequence(parentGroup) { it.parentGroup }
        }

    var resource by xdLink1(XdResource, onDelete = OnDeletePolicy.CASCADE)

    var project: XdProject
        get() = resource.project
        set(value) {
            resource.project = value
        }

    /**
     * Order matters: createResourceForGroup reads uuid and name, so both are set before the
     * resource is built.
     */
    protected fun init(name: String?) {
        initUUID()
        name?.let { this.name = it }
        resource = createResourceForGroup(this)
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // A rename is checked against project names and then copied onto the resource key and
        // name.
        if (hasChanges(XdBaseUserGroup::name)) {
            checkIfNameOccupied(name)
            updateResourceForGroup(this)
        }

        // Membership changed, so every team reached through this group or its ancestors is told.
        if (hasChanges(XdBaseUserGroup::users)) {
            transitiveTeams.asSequence().forEach {
                it.onGroupUsersUpdate(this)
            }
        }

        // Runs only when an existing resource is replaced, not when the first one is assigned.
        if (hasChanges(XdBaseUserGroup::resource) && getOldValue(XdBaseUserGroup::resource) != null) {
            val currentResource = resource
            val groupWithSameResource = Companion.all().exclude(this).firstOrNull(XdBaseUserGroup::resource eq currentResource)

            if (groupWithSameResource != null) {
                throwUserConstraintValidationException("A resource [$currentResource] of one group [$groupWithSameResource] can't be set to another group [$this]")
            }
        }
    }

    abstract fun addUser(user: XdBaseUser)
    abstract fun removeUser(user: XdBaseUser)

    abstract fun addSubGroup(group: XdBaseUserGroup)
    abstract fun removeSubGroup(group: XdBaseUserGroup)

    abstract fun setParent(group: XdBaseUserGroup?)

    override val parentAuthorityHolders: Set<XdAuthorityHolder>
        get() {
            // Collects this group's teams plus each ancestor group and that ancestor's teams.
            return teams.asSequence().toSet() + parentGroups.fold(emptySet<XdAuthorityHolder>()) { sum, next -> sum + next + next.teams.asSequence() }
        }

    private fun checkIfNameOccupied(name: String) {
        // For example, "Alpha Team" is rejected when a project named "Alpha" exists.
        if (name.endsWith(" Team") && XdProject.all().any(XdProject::name eq name.removeSuffix(" Team"))) {
            throw NotUniqueFieldException(UserGroup::class.java.simpleName, XdBaseUserGroup::name.name)
        }
    }
}
