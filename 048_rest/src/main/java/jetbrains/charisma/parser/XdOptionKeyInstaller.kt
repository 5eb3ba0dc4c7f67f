package jetbrains.charisma.parser

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.impl.CharSequenceIterable
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

/**
 * Keeps a value of each entity in the prefix tree [treeName], under the entity's option text, and follows the
 * entities' changes once it listens to them.
 */
abstract class XdOptionKeyInstaller<T : XdEntity>(val treeName: String) : XdEntityListener<T> {
    abstract fun getOption(entity: T): String

    abstract fun createFieldValue(entity: T, matchingStart: Int): BaseFieldValue<T>

    fun install(entities: Iterable<T>) = entities.forEach { add(it) }

    fun add(entity: T) {
        // Nothing happens when there is no tree by this name. New values match from position 0.
        prefixTrees.getTree(treeName)?.addValue(getOption(entity), createFieldValue(entity, 0))
    }

    /** Takes the entity's values off the tree, whatever option they were kept under. */
    fun remove(entity: T) {
        val tree = prefixTrees.getTree(treeName) ?: return
        // Every key is searched, because the entity may be kept under an option text it no longer
        // has.
        prefixTrees.keys(treeName).forEach { key ->
            tree.removeValues(CharSequenceIterable(key), IPredicate<Any> { (it as? BaseFieldValue<*>)?.fieldValue == entity })
        }
    }

    /** Whether a change of the entity changes its value in the tree. */
    open fun requiresUpdate(old: T, current: T): Boolean = getOption(old) != getOption(current)

    override fun addedAsync(added: T) = add(added)

    override fun updatedAsync(old: T, current: T) {
        // Only a change of the option text redoes the entry. remove finds the entity's values
        // without knowing the old key.
        if (requiresUpdate(old, current)) {
            remove(current)
            add(current)
        }
    }

    override fun removedAsync(removed: T) = remove(removed)
}
