package jetbrains.jetpass.rest.common.doc

/**
 * The name a REST method has in the API's description.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class RestDoc(val operationName: String)
