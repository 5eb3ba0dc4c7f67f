package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.exodus.bindings.ComparableSet
import kotlinx.dnq.XdEntity

/** A copy of the entity's text index; empty when it has none yet. */
internal fun XdEntity.getTextIndex(): ComparableSet<String> {
    // A new set is filled from the stored one, so adding to the result leaves the entity's
    // property as it was.
    @Suppress("UNCHECKED_CAST")
    val stored = entity.getProperty(HubTextProcessor.TEXT_INDEX_PROPERTY_NAME) as ComparableSet<String>?
    return ComparableSet<String>().apply { stored?.forEach { addItem(it) } }
}

/** Whether the set has no items. */
internal fun ComparableSet<*>.isEmpty(): Boolean = size() == 0
