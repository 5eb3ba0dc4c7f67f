package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

/**
 * Interface representing write access to single entity
 */
interface EditEntityComponent<Type : Entity> {
    /**
     * Passing null clears the value; the result is the value now stored, or null.
     */
    fun doSet(value: Type?): Type?
}
