/*
 * Lets a type decide whether a value may be read; by default everything is readable.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity

interface ValueFilter<R : Entity> {
    fun readAccessible(entity: R, value: Any?): Boolean = true
}
