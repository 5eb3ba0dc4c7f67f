// Stand-in for the entity store library's EntityAdapter: an entity listener that ignores every event it does not override.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.IEntityListener

abstract class EntityAdapter<T : Entity> : IEntityListener<T>
