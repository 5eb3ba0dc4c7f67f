// Stand-in for the entity store library's UserConstraintValidationException: a rule of the application broken at flush.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

open class UserConstraintValidationException @JvmOverloads constructor(message: String?, entity: Entity? = null) :
    DataIntegrityViolationException(message, entity)
