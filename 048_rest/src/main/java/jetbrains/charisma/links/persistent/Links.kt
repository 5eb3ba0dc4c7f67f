package jetbrains.charisma.links.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLink
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** A link seen from one of its issues ([from]) to the other ([to]). */
interface Link {
    val linkTypeName: String
    val linkOutwardRole: String
    val linkInwardRole: String
    val linkSource: Entity
    val linkTarget: Entity
    val from: Entity
    val to: Entity
    /** The link's name read from [from]. */
    val role: String
}

/** A link of the kind [prototype] read from [from]; [outward] when [from] is its source. */
class LinkImpl(private val prototype: XdIssueLinkPrototype, override val from: Entity, override val to: Entity,
               private val outward: Boolean) : Link {
    override val linkTypeName: String get() = prototype.name
    override val linkOutwardRole: String get() = prototype.sourceToTarget
    override val linkInwardRole: String get() = prototype.targetToSource
    /**
     * The outward flag decides which end is the source. The target is always the other end.
     */
    override val linkSource: Entity get() = if (outward) from else to
    override val linkTarget: Entity get() = if (outward) to else from
    override val role: String get() = if (outward) linkOutwardRole else linkInwardRole
}

object IssueLinkPrototypeUtil {
    /** The links of the issue whose other issue the current user may read and which is not deleted. */
    @JvmStatic
    fun getAccessibleNonDraftLinks(issue: Entity): List<Link> {
        val xdIssue = issue.toXd<XdIssue>()
        // Every link in the store is scanned. A link that touches the issue is read from the
        // issue's side.
        return XdIssueLink.all().asSequence().mapNotNull { link ->
            when {
                // A link from an issue to itself is taken once, as outward, because the first
                // branch wins.
                link.source == xdIssue -> LinkImpl(link.prototype, link.source.entity, link.target.entity, true)
                link.target == xdIssue -> LinkImpl(link.prototype, link.target.entity, link.source.entity, false)
                else -> null
            }
        }.filter { l ->
            val other = l.to.toXd<XdIssue>()
            // Links whose other issue is deleted, or not readable by the current user, are
            // dropped.
            !other.isDeleted && other.isAccessible(Operation.READ)
        }.toList()
    }
}
