// Stand-in for the entity store library's ExodusException: the base of the store's runtime errors.
package jetbrains.exodus

open class ExodusException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
