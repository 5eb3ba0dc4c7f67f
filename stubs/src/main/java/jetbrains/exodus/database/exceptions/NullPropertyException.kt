// Stand-in for the entity store library's NullPropertyException: a required property or link left empty.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity

class NullPropertyException(entity: TransientEntity, val propertyName: String) :
    DataIntegrityViolationException("Property ${entity.type}.$propertyName is required", entity)
