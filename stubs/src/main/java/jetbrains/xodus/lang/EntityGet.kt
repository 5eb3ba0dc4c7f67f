// Stand-in for the entity store library's Kotlin helpers: reading an entity's property by index.
@file:JvmName("EntityGet")
package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(propertyName: String): Comparable<*>? = getProperty(propertyName)
