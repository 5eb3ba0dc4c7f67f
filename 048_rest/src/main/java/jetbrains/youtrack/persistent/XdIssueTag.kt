package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdIntProp

/** A user's tag on issues; members of the group it is shared with see it too. */
class XdIssueTag(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>(TrackerStore) {
        /** The user's own tag of this name. */
        fun find(owner: XdUser, name: String): XdIssueTag? =
                all().asSequence().firstOrNull { it.owner == owner && it.name.equals(name.trim(), ignoreCase = true) }

        /**
         * The lookup trims and ignores case, so "Bug " finds "bug". A new tag is stored with the
         * trimmed name, so this never returns null.
         */
        fun findOrCreate(owner: XdUser, name: String): XdIssueTag? = find(owner, name) ?: new {
            this.owner = owner
            this.name = name.trim()
        }
    }

    /** The index of the tag's colour in the palette. */
    var cssClass by xdIntProp()

    /**
     * Scans every issue and checks its tags, one by one.
     */
    override fun getIssues(): Sequence<XdIssue> = XdIssue.all().asSequence().filter { it.tags.contains(this) }
}
