// Stand-in for the entity store library's access to the persistent class of an entity: the one object that holds
// the operations of the entities of a type.
package jetbrains.dnq.lang

import jetbrains.exodus.entitystore.Entity

/** The persistent class [T] (an object) of the entity's type. */
inline fun <reified T : Any> Entity.asPersistentClass(): T =
        T::class.objectInstance ?: throw IllegalArgumentException("${T::class.simpleName} is not the persistent class of $type")
