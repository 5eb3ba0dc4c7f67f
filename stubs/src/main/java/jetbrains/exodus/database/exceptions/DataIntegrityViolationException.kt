// Stand-in for the entity store library's DataIntegrityViolationException: a broken constraint or link found at flush.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.ExodusException
import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException @JvmOverloads constructor(message: String?, val entity: Entity? = null) : ExodusException(message)
