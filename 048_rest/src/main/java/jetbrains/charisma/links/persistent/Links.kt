package jetbrains.charisma.links.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLink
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

class LinkImpl(private val link: XdIssueLink, private val fromSource: Boolean) : Link {
    override val linkTypeName: String get() = link.prototype.name
    override val linkOutwardRole: String get() = link.prototype.sourceToTarget
    override val linkInwardRole: String get() = link.prototype.targetToSource
    override val linkSource: Entity get() = link.source.entity
    override val linkTarget: Entity get() = link.target.entity
    override val from: Entity get() = if (fromSource) linkSource else linkTarget
    override val to: Entity get() = if (fromSource) linkTarget else linkSource
    override val role: String get() = if (fromSource) linkOutwardRole else linkInwardRole
}

object IssueLinkPrototypeUtil {
    /** The links of the issue whose other issue the current user may read and which is not deleted. */
    @JvmStatic
    fun getAccessibleNonDraftLinks(issue: Entity): List<Link> {
        val xdIssue = issue.toXd<XdIssue>()
        return XdIssueLink.all().asSequence().mapNotNull { link ->
            when {
                link.source == xdIssue -> LinkImpl(link, true)
                link.target == xdIssue -> LinkImpl(link, false)
                else -> null
            }
        }.filter { l ->
            val other = l.to.toXd<XdIssue>()
            !other.isDeleted && other.isAccessible(Operation.READ)
        }.toList()
    }
}
