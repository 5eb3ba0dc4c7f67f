package jetbrains.charisma.parser.filter

import jetbrains.charisma.smartui.parser.filterCreator.IBaseFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTrees
import kotlinx.dnq.XdEntity

/** A value the search finds by its [name] in a prefix tree; [description] names its kind in suggestions. */
open class BaseFieldValue<T>(override val fieldValue: T, override val name: String, val description: String, val matchingStart: Int) :
        IBaseFieldValue<T> {
    /** Whether completions offer the value. */
    open fun shouldSuggest(): Boolean = true

    /**
     * The value is printed as its name, the key it is kept under in the tree.
     */
    override fun toString() = name
}

/** A value that is an entity of the database (a board's sprint, ...). */
open class EntityFieldValue<T : XdEntity>(value: T, name: String, description: String, matchingStart: Int) :
        BaseFieldValue<T>(value, name, description, matchingStart)

/** The value of the class kept in the tree under the name whose field value is [value]; null when there is none. */
fun findKeyWord(trees: IPrefixTrees, valueClass: Class<out IBaseFieldValue<*>>, name: String, treeName: String, value: Any?): IBaseFieldValue<*>? =
        trees.getValues(treeName, name).firstOrNull { valueClass.isInstance(it) && (it as IBaseFieldValue<*>).fieldValue == value } as IBaseFieldValue<*>?

/** Fills the prefix tree [treeName] with the values it keeps. */
abstract class PrefixTreeInstaller<K, V>(val treeName: String) : IPrefixTreeInstaller
