package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity

/** The stored entity as the REST entity of the class. */
inline fun <reified T : DatabaseEntity> Entity.wrap(): T = XodusDatabase.wrap(T::class.java, this)
