package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

/**
 * Interface representing read access to single entity
 */
interface ReadEntityComponent<Type : Entity> {
    /**
     * Returns null when there is no entity.
     */
    fun doGet(): Type?
}
