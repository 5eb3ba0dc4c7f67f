/*
 * Registers the "SPRINT" prefix tree that sprint keywords are stored in and matched against. The
 * tree sits in a wildcard prefix collection and uses the key locations MINOR and NORMAL. It is
 * ordered by a comparator that ranks value kinds before names. Spring discovers the creator as a
 * service, and getOrdinal gives its position among tree creators.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.keyword.prefixIterableFactory
import jetbrains.charisma.smartui.parser.filterCreator.IBaseFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation

import org.springframework.stereotype.Service

@Service
class SprintPrefixTreeCreator : IPrefixTreeCreator {
    companion object {
        const val SPRINT = "SPRINT"
    }

    override fun getOrdinal(): Int = 120

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putTree(SPRINT,
                prefixIterableFactory.createWildcardPrefixCollection(prefixIterableFactory.createPrefixTree()),
                TreeKeyLocation.MINOR, TreeKeyLocation.NORMAL,
                createComparator())
    }

    // Default sprint values come first, then current sprint values, then concrete sprints
    fun createComparator(): Comparator<Any?> {
        // For example, a DefaultSprintFieldValue sorts before a CurrentSprintFieldValue, which
        // sorts before any SprintFieldValue. Each branch returns the reverse sign for the swapped
        // pair, so the ordering stays symmetric.
        return object : Comparator<Any?> {
            override fun compare(a: Any?, b: Any?): Int {
                // Identical references return 0 at once, which also makes a null compared with
                // null equal before any toString call.
                if (a === b) return 0
                if (a is SprintFieldValue) {
                    return when (b) {
                        is SprintFieldValue -> compareByName(a, b)
                        is DefaultSprintFieldValue, is CurrentSprintFieldValue -> 1
                        else -> a.toString().compareTo(b.toString())
                    }
                }
                if (a is DefaultSprintFieldValue) {
                    return when (b) {
                        is SprintFieldValue, is CurrentSprintFieldValue -> -1
                        is DefaultSprintFieldValue -> compareByName(a, b)
                        else -> a.toString().compareTo(b.toString())
                    }
                }
                if (a is CurrentSprintFieldValue) {
                    return when (b) {
                        is SprintFieldValue -> -1
                        is DefaultSprintFieldValue -> 1
                        is CurrentSprintFieldValue -> compareByName(a, b)
                        else -> a.toString().compareTo(b.toString())
                    }
                }
                // Values of other types fall back to comparing their string forms, which also
                // sorts unknown types relative to sprint values.
                return a.toString().compareTo(b.toString())
            }

            /**
             * Names compare case-insensitively and as text, not as numbers. For example, "Sprint
             * 10" sorts before "sprint 2", because '1' comes before '2'.
             */
            private fun compareByName(a: IBaseFieldValue<*>, b: IBaseFieldValue<*>) = a.name.compareTo(b.name, true)
        }
    }
}
