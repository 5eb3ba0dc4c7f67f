package jetbrains.gap.resource.pojo

/**
 * Thrown when filter was not found
 */
class FilterNotFoundException(message: String) : Exception(message)
