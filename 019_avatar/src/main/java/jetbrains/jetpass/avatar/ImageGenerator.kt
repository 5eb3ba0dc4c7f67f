/*
 * Base class that gives both generators a mutable disableMemoryCache flag, false by default.
 */
package jetbrains.jetpass.avatar

abstract class ImageGenerator {
    var disableMemoryCache: Boolean = false
}
