package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdChildren0_N

/**
 * A user, group or team: whatever can hold project roles. Its roles in effect are its own plus
 * those of the groups and teams it belongs to (parentAuthorityHolders).
 */
abstract class XdAuthorityHolder(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthorityHolder>("JPAuthorityHolder")

    /**
     * What the holder is shown by; users give their display name here.
     */
    abstract val name: String

    /** The project roles this holder holds itself. */
    val roles: XdMutableQuery<XdProjectRole> by xdChildren0_N(XdProjectRole::holder)

    /** Gives the holder the role in the project, unless it has it there already. */
    fun addRole(project: XdProject, role: XdRole): XdProjectRole =
        roles.asSequence().firstOrNull { it.project == project && it.role == role } ?: XdProjectRole.new(this, role, project)

    /** The groups and teams whose roles this holder has too. */
    abstract val parentAuthorityHolders: Set<XdAuthorityHolder>

    /** Own project roles and those of every parent holder. */
    val transitiveProjectRoles: XdQuery<XdProjectRole>
        get() = (sequenceOf(this) + parentAuthorityHolders.asSequence())
            .flatMap { it.roles.asSequence() }
            .distinct()
            .asQuery(XdProjectRole)

    /**
     * Users override this and are shown by their login instead.
     */
    override val presentation: String
        get() = name
}
