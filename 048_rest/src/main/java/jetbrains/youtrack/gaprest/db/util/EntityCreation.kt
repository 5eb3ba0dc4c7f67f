package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.sourceClazz

/** A new entity of the class that the request's entity names, made with no arguments and updated from it. */
fun <T : Entity> T.create(): T {
    // A POJO stands for its source class, which is the class built.
    val clazz = if (this is POJO) sourceClazz() else javaClass
    // Needs a no-argument constructor; a private one is allowed.
    val result = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    result.updateFrom(this)
    return result
}
