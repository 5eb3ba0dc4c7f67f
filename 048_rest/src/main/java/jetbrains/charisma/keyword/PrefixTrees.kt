/*
 * Gives the search parser its prefix trees. A PrefixTree keeps values under lower-case keys in a
 * sorted map guarded by a lock, and every read works on a copied snapshot. The factory makes plain
 * trees and wildcard views that share one map, and PrefixTrees keeps the trees by name.
 * PrefixTreesSetup clears that registry, lets the creators add trees in ordinal order, then has
 * the installers fill them in one read-only transaction.
 */
package jetbrains.charisma.keyword

import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreeNode
import jetbrains.youtrack.parser.api.ParserSymbols
import jetbrains.youtrack.parser.api.PrefixCollection
import jetbrains.youtrack.parser.api.PrefixIterableFactory
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.api.TraversablePrefixCollection
import org.springframework.beans.factory.SmartInitializingSingleton
import org.springframework.beans.factory.annotation.Autowired

/**
 * Values kept under text keys, found by a key in any letter case or by a key's beginning. The wildcard view of a
 * tree reads [ParserSymbols.WILD_CARD] in a prefix as any characters.
 */
class PrefixTree<T> private constructor(private val values: TreeMap<String, MutableList<T>>, private val wildcards: Boolean) :
        TraversablePrefixCollection<T> {
    constructor() : this(TreeMap(), false)

    /**
     * The view shares the map, so values added through either tree are seen by both.
     */
    fun withWildcards(): PrefixTree<T> = PrefixTree(values, true)

    override fun addValue(key: CharSequence, aloneValue: T): IPrefixTreeNode<T> {
        synchronized(values) {
            // Keys are lower-cased, so "Open" and "open" share one list. Adding the same value
            // twice keeps it twice.
            values.getOrPut(key.toString().toLowerCase()) { ArrayList() }.add(aloneValue)
        }
        return object : IPrefixTreeNode<T> {}
    }

    override fun addValue(key: CharIterable, aloneValue: T): IPrefixTreeNode<T> = addValue(key.toString(), aloneValue)

    override fun removeValues(key: CharIterable, valueFilter: IPredicate<T>?): Iterable<T> = synchronized(values) {
        val k = key.toString().toLowerCase()
        val list = values[k] ?: return emptyList()
        // A null filter removes every value under the key.
        val removed = list.filter { valueFilter == null || valueFilter.matches(it) }
        list.removeAll(removed)
        // A key left with no values is dropped, so getNodesCount counts only keys that hold
        // values.
        if (list.isEmpty()) values.remove(k)
        removed
    }

    override fun traverse(f: (CharSequence, Iterable<T>) -> Unit) {
        // The callback runs on a copy outside the lock, so it may change the tree.
        snapshot().forEach { (key, list) -> f(key, list) }
    }

    override fun getNodesCount(): Int = synchronized(values) { values.size }

    override fun prefixIterator(): PrefixIterator<T> = object : PrefixIterator<T> {
        private val prefix = StringBuilder()

        // The prefix grows over calls. With keys "open" and "order", moving by "O" returns true;
        // moving on by "x" makes the prefix "ox" and returns false.
        override fun move(prefix: CharIterable): Boolean {
            val chars = prefix.iterator()
            while (chars.hasNext()) this.prefix.append(chars.next().toLowerCase())
            return snapshot().any { startsWith(it.first) }
        }

        // Only keys equal to the whole prefix, or matching the whole pattern, give values.
        // getDescendantValues takes every key that begins with the prefix.
        override fun getValues(filter: IPredicate<T>?): Sequence<T> =
                select(filter) { key -> if (wildcards) pattern().matches(key) else key == prefix.toString() }

        override fun getDescendantValues(filter: IPredicate<T>?): Sequence<T> = select(filter) { startsWith(it) }

        private fun startsWith(key: String) = if (wildcards) pattern(prefixOnly = true).matches(key) else key.startsWith(prefix)

        // The parts between wildcards are escaped and joined by .*, and matches needs the whole
        // key to fit. prefixOnly adds a trailing .* so that longer keys fit too.
        private fun pattern(prefixOnly: Boolean = false) =
                Regex(prefix.split(ParserSymbols.WILD_CARD).joinToString(".*") { Regex.escape(it) } + if (prefixOnly) ".*" else "",
                        RegexOption.DOT_MATCHES_ALL)

        private fun select(filter: IPredicate<T>?, key: (String) -> Boolean): Sequence<T> =
                snapshot().asSequence().filter { key(it.first) }.flatMap { it.second.asSequence() }
                        .filter { filter == null || filter.matches(it) }
    }

    /**
     * Lists are copied under the lock, so a reader does not see changes made after the snapshot.
     */
    private fun snapshot(): List<Pair<String, List<T>>> = synchronized(values) { values.map { it.key to it.value.toList() } }
}

val prefixIterableFactory: PrefixIterableFactory = object : PrefixIterableFactory {
    override fun <T> createPrefixTree(): TraversablePrefixCollection<T> = PrefixTree()

    override fun <T> createPrefixTreeExtension(): TraversablePrefixCollection<T> = PrefixTree()

    // Only a PrefixTree gets a wildcard view; any other collection comes back unchanged.
    @Suppress("UNCHECKED_CAST")
    override fun <N, T> createWildcardPrefixCollection(collection: PrefixCollection<N, T>): PrefixCollection<N, T> =
            (collection as? PrefixTree<N>)?.withWildcards() as PrefixCollection<N, T>? ?: collection
}

/** The trees the parts put in, by name. */
class PrefixTrees : IPrefixTrees {
    private class Tree(val values: PrefixCollection<Any, Any>, val comparator: Comparator<Any?>)

    private val trees = ConcurrentHashMap<String, Tree>()

    override fun putTree(name: String, tree: PrefixCollection<Any, Any>, aloneLocation: TreeKeyLocation, filterLocation: TreeKeyLocation,
                         comparator: Comparator<Any?>) {
        /**
         * The two locations are not used, and a second tree with the same name replaces the first.
         */
        trees[name] = Tree(tree, comparator)
    }

    override fun getTree(name: String): PrefixCollection<Any, Any>? = trees[name]?.values

    override fun getValues(name: String, key: String): List<Any> {
        val tree = trees[name] ?: return emptyList()
        val iterator = tree.values.prefixIterator()
        // An unknown tree, or a key that no stored key begins with, gives an empty list. Otherwise
        // the exact-key values come back sorted by the tree's comparator.
        if (!iterator.move(jetbrains.youtrack.parser.impl.CharSequenceIterable(key))) return emptyList()
        return iterator.getValues(null).sortedWith(tree.comparator).toList()
    }

    /** The keys of the tree's values (in lower case). */
    fun keys(name: String): List<String> {
        val keys = ArrayList<String>()
        (trees[name]?.values as? TraversablePrefixCollection<*>)?.traverse { key, _ -> keys += key.toString() }
        return keys
    }

    /** Forgets the trees (those of a tracker that stopped). */
    fun clear() = trees.clear()
}

val prefixTrees = PrefixTrees()

/** Makes the parts' prefix trees when the tracker's beans are made, then fills them from the database. */
class PrefixTreesSetup : SmartInitializingSingleton {
    @Autowired(required = false)
    var creators: List<IPrefixTreeCreator> = emptyList()

    @Autowired(required = false)
    var installers: List<IPrefixTreeInstaller> = emptyList()

    override fun afterSingletonsInstantiated() {
        // Clearing first keeps trees from an earlier start from staying. Installers run only after
        // every creator has put its tree in.
        prefixTrees.clear()
        creators.sortedBy { it.getOrdinal() }.forEach { it.addPrefixTreeTo(prefixTrees) }
        TrackerStore.store.transactional(readonly = true) { installers.forEach { it.install() } }
    }
}
