package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/** A kind of link between issues, read one way from the source and the other way from the target. */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>(TrackerStore) {
        /** The link type with this name, or with this name for one of its directions. */
        fun find(name: String): XdIssueLinkPrototype? = all().asSequence().firstOrNull {
            // The match ignores case across all three names, and the first match in store order
            // wins.
            it.name.equals(name, true) || it.sourceToTarget.equals(name, true) || it.targetToSource.equals(name, true)
        }

        /**
         * Creates each default type only when no type has that exact name. An existing type keeps
         * its own direction texts.
         */
        override fun initEntityType() {
            listOf(Triple("Relates", "relates to", "relates to"), Triple("Depend", "is required for", "depends on"),
                    Triple("Duplicate", "is duplicated by", "duplicates"), Triple("Subtask", "parent for", "subtask of")).forEach { (n, s, t) ->
                if (all().asSequence().none { it.name == n }) {
                    new {
                        name = n
                        sourceToTarget = s
                        targetToSource = t
                        // Only "Relates" reads the same both ways, so it is the one undirected
                        // default.
                        directed = s != t
                    }
                }
            }
        }
    }

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var sourceToTarget by xdRequiredStringProp()
    var targetToSource by xdRequiredStringProp()
    var directed by xdBooleanProp()

    /** Links the issues; an existing link of this type between them is kept as it is. */
    fun link(source: XdIssue, target: XdIssue): XdIssueLink =
            XdIssueLink.all().asSequence().firstOrNull { it.prototype == this && it.source == source && it.target == target }
                    ?: XdIssueLink.new {
                        // The lookup above is ordered: an existing link from target to source is
                        // not found, so a second link is made.
                        this.prototype = this@XdIssueLinkPrototype
                        this.source = source
                        this.target = target
                    }
}

/** A link of some type from one issue to another. */
class XdIssueLink(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLink>(TrackerStore)

    /**
     * CASCADE: deleting the link type or either issue deletes the link.
     */
    var prototype: XdIssueLinkPrototype by xdLink1(XdIssueLinkPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var source: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var target: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
}
