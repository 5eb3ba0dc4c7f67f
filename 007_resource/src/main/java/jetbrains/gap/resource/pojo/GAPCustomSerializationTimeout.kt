package jetbrains.gap.resource.pojo

/**
 * Custom serialization timeout for the annotated method.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class GAPCustomSerializationTimeout(val timeout: Long)
