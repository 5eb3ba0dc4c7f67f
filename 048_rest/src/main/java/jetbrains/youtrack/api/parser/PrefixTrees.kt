package jetbrains.youtrack.api.parser

import jetbrains.youtrack.parser.api.PrefixCollection

/** Where a tree's keys may stand in a search: as a minor word of a value, or as a value of its own. */
enum class TreeKeyLocation { MINOR, NORMAL }

/** The named trees of the values that searches and commands find by their text. */
interface IPrefixTrees {
    /**
     * The name is what getTree and getValues look up. The two locations say where the keys may
     * stand alone and in a filter.
     */
    fun putTree(name: String, tree: PrefixCollection<Any, Any>, aloneLocation: TreeKeyLocation, filterLocation: TreeKeyLocation,
                comparator: Comparator<Any?>)

    /** The tree of the name; null when no part put one. */
    fun getTree(name: String): PrefixCollection<Any, Any>?

    /** The values kept under the key (in any letter case), in the tree's order. */
    fun getValues(name: String, key: String): List<Any>
}

/** Puts the trees of a part into the prefix trees when the tracker starts. */
interface IPrefixTreeCreator {
    /**
     * Creators add their trees in the order of this number.
     */
    fun getOrdinal(): Int

    fun addPrefixTreeTo(trees: IPrefixTrees)
}

/** Fills the trees with the values of the database once they are made. */
interface IPrefixTreeInstaller {
    /**
     * This runs once the trees are made.
     */
    fun install()
}
