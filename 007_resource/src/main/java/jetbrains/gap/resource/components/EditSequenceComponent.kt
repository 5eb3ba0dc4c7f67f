package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity

/**
 * Interface representing write access to sequence.
 */
interface EditSequenceComponent<Type : Entity> {
    /**
     * Replaces the whole sequence with newValue and returns the resulting contents.
     */
    fun doSet(newValue: List<Type>): Sequence<Type>
}
