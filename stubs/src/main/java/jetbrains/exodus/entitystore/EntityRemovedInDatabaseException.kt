// Stand-in for the entity store library's EntityRemovedInDatabaseException: access to a deleted entity.
package jetbrains.exodus.entitystore

import jetbrains.exodus.ExodusException

class EntityRemovedInDatabaseException(entityType: String, id: EntityId) :
    ExodusException("$entityType with id $id was removed in database")
