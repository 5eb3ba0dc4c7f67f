package jetbrains.gap.resource

/**
 * Marks a REST resource that serves entities of the type.
 */
interface Resource<T : Entity>
