// Part of the stand-in for the entity store library's constraint errors: a deleted entity that live
// entities still link to.
package jetbrains.exodus.database.exceptions

import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation
import jetbrains.exodus.entitystore.Entity

class CantRemoveEntityException(entity: Entity, message: String, val causes: List<IncomingLinkViolation>) :
    DataIntegrityViolationException(message, entity)
