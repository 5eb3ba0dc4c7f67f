// Part of the stand-in for the entity store library's constraint errors: a unique property whose value
// another entity already has.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity

class UniqueIndexViolationException(entity: TransientEntity, val propertyName: String, val value: Any) :
    DataIntegrityViolationException("${entity.type}.$propertyName must be unique, but '$value' is already used", entity)
