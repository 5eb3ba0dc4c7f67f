package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

/**
 * A project: a scope for roles. Its team is made with it; its resources are what services keep in
 * it (a group's resource, for one).
 */
open class XdProject(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdProject>("JPProject") {
        /** The project that stands for the whole hub. */
        val global: XdGlobalProject
            get() = XdGlobalProject.instance

        /**
         * A null key gives null without a query.
         */
        fun findByKey(key: String?): XdProject? = key?.let { query(XdProject::key eq it).firstOrNull() }
    }

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    /**
     * Unique across projects, as name is; findByKey relies on that.
     */
    var key by xdRequiredStringProp(unique = true, trimmed = true)
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var created by xdDateTimeProp()
    /**
     * Deleting the project deletes its icon; deleting the file only clears the link.
     */
    var icon: XdFile? by xdLink0_1(XdFile, onDelete = CASCADE, onTargetDelete = CLEAR)

    /** The icon as a data URI; null when the project has none. */
    val iconURI: String?
        get() = icon?.let { toDataURI(it) }

    /** Who created the project: a user, or a service. */
    var owner: XdAuthorityHolder? by xdLink0_1(XdAuthorityHolder, onTargetDelete = CLEAR)

    /**
     * Required and owned: made in constructor, deleted with the project.
     */
    var team: XdProjectTeam by xdChild1(XdProjectTeam::project)

    /**
     * Paired with XdResource.project: deleting the project deletes its resources, deleting a
     * resource only drops it from the list.
     */
    val resources: XdMutableQuery<XdResource> by xdLink0_N(XdResource::project, onDelete = CASCADE, onTargetDelete = CLEAR)

    /** Whether this is the project that stands for the whole hub. */
    open val global: Boolean
        get() = false

    override val presentation: String
        get() = name

    /**
     * Runs when a new project is made. Base setup first, then creation time and the required team,
     * without which the project can't be stored.
     */
    override fun constructor() {
        super.constructor()
        created = DateTime.now()
        team = XdProjectTeam.new()
    }
}
